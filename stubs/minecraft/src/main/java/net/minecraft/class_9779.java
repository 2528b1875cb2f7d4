package net.minecraft;

/** Stand-in for Minecraft's class_9779 (RenderTickCounter): plain state the host sets each frame. */
public class class_9779 {
    /** Partial tick of this frame, 0..1. */
    public float tickProgress = 1.0f;

    public float method_60637(boolean ignoreFreeze) {
        return tickProgress;
    }
}

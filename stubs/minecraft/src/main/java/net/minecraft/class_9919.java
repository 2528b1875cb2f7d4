package net.minecraft;

/** Stand-in for Minecraft's class_9919 (InactivityFpsLimiter): plain state, no game logic. */
public class class_9919 {
    /** The framerate limit (the host sets it). */
    public int limit = 260;
    /** update */
    public int method_61937() {
        return limit;
    }
}

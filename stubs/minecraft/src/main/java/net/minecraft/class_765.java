package net.minecraft;

/** Stand-in for Minecraft's class_765 (LightmapTextureManager): plain state, no game logic. */
public class class_765 {
    /** Darkness effect factor (the host sets it). */
    public float darknessFactor;
    private float method_42596(float tickDelta) {
        return darknessFactor;
    }
}

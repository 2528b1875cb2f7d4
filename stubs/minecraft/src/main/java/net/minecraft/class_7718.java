package net.minecraft;

/** Stand-in for Minecraft's class_7718 (VertexRendering): plain state, no game logic. */
public class class_7718 {
    public static float method_45482(int rotation) {
        return rotation * 22.5F;
    }
}

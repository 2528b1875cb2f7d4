package net.minecraft;

/** Stand-in for Minecraft's class_4588 (VertexConsumer): plain state, no game logic. */
public interface class_4588 {
    /** vertex(matrix, x, y) */
    class_4588 method_70815(org.joml.Matrix3x2f matrix, float x, float y);
    /** color(argb) */
    class_4588 method_39415(int color);
    /** texture(u, v) */
    class_4588 method_22913(float u, float v);
}

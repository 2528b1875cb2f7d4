package net.minecraft;

/** Stand-in for Minecraft's class_12179 (GizmoStyle): plain state, no game logic. */
public class class_12179 {
    public int color;
    public float width = 2.5F;
    /** stroke(color) */
    public static class_12179 method_75535(int color) {
        return method_75536(color, 2.5F);
    }
    /** stroke(color, width) */
    public static class_12179 method_75536(int color, float width) {
        class_12179 style = new class_12179();
        style.color = color;
        style.width = width;
        return style;
    }
}

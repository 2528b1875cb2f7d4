package net.minecraft;

/** Stand-in for Minecraft's class_12180 (Gizmos): plain state, no game logic. */
public class class_12180 {
    /** line(start, end, color) */
    public static class_12178 method_75555(class_243 start, class_243 end, int color) {
        class_12178 line = new class_12178();
        line.color = color;
        return line;
    }
}

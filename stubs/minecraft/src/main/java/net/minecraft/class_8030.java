package net.minecraft;

/** Stand-in for Minecraft's class_8030 (ScreenRect): plain state, no game logic. */
public class class_8030 {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public class_8030(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    /** intersection: null when the two do not overlap. */
    public class_8030 method_49701(class_8030 other) {
        int x1 = Math.max(x, other.x);
        int y1 = Math.max(y, other.y);
        int x2 = Math.min(x + width, other.x + other.width);
        int y2 = Math.min(y + height, other.y + other.height);
        return x2 > x1 && y2 > y1 ? new class_8030(x1, y1, x2 - x1, y2 - y1) : null;
    }
}

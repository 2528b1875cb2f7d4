package net.minecraft;

/** Stand-in for Minecraft's class_319 (VideoMode): plain state, no game logic. */
public class class_319 {
    public int width = 1920;
    public int height = 1080;
    /** getWidth */
    public int method_1668() {
        return width;
    }
    /** getHeight */
    public int method_1669() {
        return height;
    }
}

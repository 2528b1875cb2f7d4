package net.minecraft;

/** Stand-in for Minecraft's class_313 (Monitor): plain state, no game logic. */
public class class_313 {
    /** The GLFW monitor. */
    public long handle;
    public class_319 videoMode = new class_319();
    public int viewportX;
    public int viewportY;
    /** getCurrentVideoMode */
    public class_319 method_1617() {
        return videoMode;
    }
    /** getViewportX */
    public int method_1616() {
        return viewportX;
    }
    /** getViewportY */
    public int method_1618() {
        return viewportY;
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_323 (MonitorTracker): plain state, no game logic. */
public class class_323 {
    /** The monitor every window is on: the display's primary monitor, for a real window. */
    public class_313 monitor;
    /** getMonitor(window) */
    public class_313 method_1681(class_1041 window) {
        long handle = window.field_5187 == 0 ? 0 : org.lwjgl.glfw.GLFW.glfwGetPrimaryMonitor();
        if (monitor == null && handle != 0) {
            monitor = new class_313();
            monitor.handle = handle;
            org.lwjgl.glfw.GLFWVidMode mode = org.lwjgl.glfw.GLFW.glfwGetVideoMode(handle);
            monitor.videoMode.width = mode.width();
            monitor.videoMode.height = mode.height();
            int[] x = new int[1];
            int[] y = new int[1];
            org.lwjgl.glfw.GLFW.glfwGetMonitorPos(handle, x, y);
            monitor.viewportX = x[0];
            monitor.viewportY = y[0];
        }
        return monitor;
    }
}

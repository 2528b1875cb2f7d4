package net.minecraft;

/** Stand-in for Minecraft's class_1041 (Window): plain state, no game logic. */
public class class_1041 {
        /** getWidth */
        public int method_4480() {
            return field_5182;
        }
        /** getHeight */
        public int method_4507() {
            return field_5197;
        }
        /** setWindowedSize */
        public void method_36813(int width, int height) {
            field_5174 = width;
            field_5184 = height;
            if (!field_5191) {
                field_5182 = width;
                field_5197 = height;
            }
        }
    /** handle: a real GLFW window, made current on this thread and hidden until shown, when a display is given (DISPLAY); none headless. */
    public long field_5187;
    public class_1041() {
        if (System.getenv("DISPLAY") == null || !org.lwjgl.glfw.GLFW.glfwInit()) return;
        org.lwjgl.glfw.GLFW.glfwDefaultWindowHints();
        org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_VISIBLE, org.lwjgl.glfw.GLFW.GLFW_FALSE);
        field_5187 = org.lwjgl.glfw.GLFW.glfwCreateWindow(854, 480, "Minecraft", 0, 0);
        if (field_5187 != 0) org.lwjgl.glfw.GLFW.glfwMakeContextCurrent(field_5187);
    }
    /** monitorTracker */
    public class_323 field_5195 = new class_323();
    /** fullscreen */
    public boolean field_5191;
    /** x */
    public int field_5183;
    /** y */
    public int field_5198;
    /** width */
    public int field_5182;
    /** height */
    public int field_5197;
    /** windowedX */
    public int field_5175;
    /** windowedY */
    public int field_5185;
    /** windowedWidth */
    public int field_5174;
    /** windowedHeight */
    public int field_5184;
    /** toggleFullscreen */
    public void method_4500() {
        field_5191 = !field_5191;
        method_4479();
    }
    /** updateWindowRegion: fullscreen takes the monitor's video mode (the windowed geometry kept), windowed gets it back. */
    private void method_4479() {
        class_313 monitor = field_5191 ? field_5195.method_1681(this) : null;
        if (field_5191 && monitor == null) {
            field_5191 = false;
        } else if (field_5191) {
            field_5175 = field_5183;
            field_5185 = field_5198;
            field_5174 = field_5182;
            field_5184 = field_5197;
            field_5183 = monitor.method_1616();
            field_5198 = monitor.method_1618();
            field_5182 = monitor.method_1617().method_1668();
            field_5197 = monitor.method_1617().method_1669();
            if (field_5187 != 0) org.lwjgl.glfw.GLFW.glfwSetWindowMonitor(field_5187, monitor.handle, field_5183, field_5198, field_5182, field_5197, -1);
            return;
        }
        field_5183 = field_5175;
        field_5198 = field_5185;
        field_5182 = field_5174;
        field_5197 = field_5184;
        if (field_5187 != 0) org.lwjgl.glfw.GLFW.glfwSetWindowMonitor(field_5187, 0, field_5183, field_5198, field_5182, field_5197, -1);
    }
    /** The GUI scale: real pixels per GUI unit. */
    public double scaleFactor = 2;
    /** getScaleFactor */
    public double method_4495() {
        return scaleFactor;
    }
}

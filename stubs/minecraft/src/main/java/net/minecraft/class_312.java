package net.minecraft;

/** Stand-in for Minecraft's class_312 (Mouse): plain state, no game logic. */
public class class_312 {
    public boolean cursorLocked;
    public boolean method_1613() {
        return cursorLocked;
    }
    /** cursorDeltaX */
    public double field_1789;
    /** cursorDeltaY */
    public double field_1787;
    /** onMouseButton(window, input, action) */
    private void method_1601(long window, class_11910 input, int action) {
    }
    /** onMouseScroll(window, horizontal, vertical) */
    private void method_1598(long window, double horizontal, double vertical) {
    }
    /** updateMouse(timeDelta) */
    public void method_1606(double timeDelta) {
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_465 (HandledScreen): plain state, no game logic. */
public abstract class class_465<T extends class_1703> extends class_437 {
    /** mouseScrolled */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }
    public T handler;
    public T method_17577() {
        return handler;
    }
    /** focusedSlot, or null */
    protected class_1735 field_2787;
    /** x */
    protected int field_2776;
    /** y */
    protected int field_2800;
}

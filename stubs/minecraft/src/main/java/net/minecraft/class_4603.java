package net.minecraft;

/** Stand-in for Minecraft's class_4603 (InGameOverlayRenderer): plain state, no game logic. */
public class class_4603 {
    /** The totem (or other item) being shown, or null. */
    private class_1799 field_59972;
    /** Ticks left of the item activation. */
    private int field_59973;
    /** renderFireOverlay */
    private static void method_23070(class_4587 matrices, class_1058 sprite) {
    }
    /** tick */
    public void method_70937() {
    }
    /** renderItemActivation(matrices, tickDelta, queue) */
    private void method_70939(class_4587 matrices, float tickDelta, class_11659 queue) {
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_4603 (InGameOverlayRenderer): plain state, no rendering. */
public class class_4603 {
    /** The totem (or other item) being shown, or null. */
    private class_1799 field_59972;
    /** Ticks left of the item activation. */
    private int field_59973;
    /** Where the last fire overlay was drawn (its pose's y), NaN when it was not. */
    public static float lastFireY = Float.NaN;
    /** The last item activation drawn: its scale and progress, or null. */
    public float[] lastActivation;
    /** Starts the item activation: 40 ticks. */
    public void startItemActivation(class_1799 stack) {
        field_59972 = stack;
        field_59973 = 40;
    }
    /** renderOverlays: the fire (the stand-in draws it every frame, to show where it sits), then the item activation. */
    public void renderOverlays(class_4587 matrices, float tickDelta) {
        lastFireY = Float.NaN;
        method_23070(matrices, null);
        lastActivation = null;
        if (field_59972 != null) method_70939(matrices, tickDelta, new class_11659() { });
    }
    /** renderFireOverlay */
    private static void method_23070(class_4587 matrices, class_1058 sprite) {
        lastFireY = matrices.entries.peek()[1];
    }
    /** tick */
    public void method_70937() {
        if (field_59973 > 0 && --field_59973 == 0) field_59972 = null;
    }
    /** renderItemActivation(matrices, tickDelta, queue): progress from 0 to 1 over the 40 ticks. */
    private void method_70939(class_4587 matrices, float tickDelta, class_11659 queue) {
        lastActivation = new float[] {matrices.entries.peek()[3], (40 - field_59973 + tickDelta) / 40.0F};
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_10444 (ItemRenderState): plain state, no game logic. */
public class class_10444 {
    /** Cleared since the last fill. */
    public boolean empty = true;
    /** clear */
    public void method_65605() {
        empty = true;
    }
    /** render(matrices, queue, light, overlay, outlineColor) */
    public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) {
    }
}

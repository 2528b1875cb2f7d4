package net.minecraft;

/** Stand-in for Minecraft's class_10444 (ItemRenderState): plain state, no rendering. */
public class class_10444 {
    /** Cleared since the last fill. */
    public boolean empty = true;
    /** The stack and display context of the last fill. */
    public class_1799 stack;
    public class_811 displayContext;
    /** clear */
    public void method_65605() {
        empty = true;
        stack = null;
    }
    /** render(matrices, queue, light, overlay, outlineColor): a shield goes to the shield model's renderer. */
    public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) {
        if (!empty && stack.method_31574(class_1802.field_8255)) {
            new class_10509().method_65707(null, displayContext, matrices, queue, light, overlay, false, outlineColor);
        }
    }
}

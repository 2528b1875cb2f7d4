package net.minecraft;

/** Stand-in for Minecraft's class_759 (HeldItemRenderer): plain state, no rendering. */
public class class_759 {
    /** The stack last drawn and its pose (translate x, y, z, scale x, y, z), or null. */
    public class_1799 lastStack;
    public float[] lastPose;
    /** renderItem(entity, stack, displayContext, matrices, queue, light) */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 displayContext, class_4587 matrices,
            class_11659 queue, int light) {
        lastStack = stack;
        lastPose = matrices.entries.peek().clone();
    }
}

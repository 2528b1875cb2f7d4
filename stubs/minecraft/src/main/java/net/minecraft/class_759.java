package net.minecraft;

/** Stand-in for Minecraft's class_759 (HeldItemRenderer): plain state, no game logic. */
public class class_759 {
    public void method_3233(class_1309 entity, class_1799 stack, class_811 displayContext, class_4587 matrices,
            class_11659 queue, int light) {
    }
}

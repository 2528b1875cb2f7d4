package net.minecraft;

/** Stand-in for Minecraft's class_10529 (AbstractSignBlockEntityRenderer): plain state, no game logic. */
public class class_10529 {
    /** renderSign: the board */
    private void method_65825(class_11971 state, class_4587 matrices, class_11659 queue) {
    }
    /** renderText(state, matrices, queue, front) */
    private void method_65828(class_11971 state, class_4587 matrices, class_11659 queue, boolean front) {
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_4507 (StuckObjectsFeatureRenderer): plain state, no game logic. */
public class class_4507 {
    /** render(matrices, queue, light, state, limbAngle, limbDistance) */
    public void method_22132(class_4587 matrices, class_11659 queue, int light, class_10055 state, float limbAngle, float limbDistance) {
    }
}

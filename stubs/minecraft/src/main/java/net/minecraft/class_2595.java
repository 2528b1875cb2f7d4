package net.minecraft;

/** Stand-in for Minecraft's class_2595 (ChestBlockEntity): plain state, no game logic. */
public class class_2595 extends class_2586 implements class_2618 {
    /** Lid openness, 0 to 1 (the host sets it). */
    public float lidProgress;
    /** getAnimationProgress */
    public float method_11274(float tickDelta) {
        return lidProgress;
    }
    /** clientTick */
    public static void method_31670(class_1937 world, class_2338 pos, class_2680 state, class_2595 blockEntity) {
    }
}

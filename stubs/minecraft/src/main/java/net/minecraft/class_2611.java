package net.minecraft;

/** Stand-in for Minecraft's class_2611 (EnderChestBlockEntity): plain state, no game logic. */
public class class_2611 extends class_2586 implements class_2618 {
    /** Lid openness, 0 to 1 (the host sets it). */
    public float lidProgress;
    /** getAnimationProgress */
    public float method_11274(float tickDelta) {
        return lidProgress;
    }
    /** clientTick */
    public static void method_31689(class_1937 world, class_2338 pos, class_2680 state, class_2611 blockEntity) {
    }
}

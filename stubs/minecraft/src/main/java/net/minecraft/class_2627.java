package net.minecraft;

/** Stand-in for Minecraft's class_2627 (ShulkerBoxBlockEntity): plain state, no game logic. */
public class class_2627 extends class_2586 {
    /** Lid openness, 0 to 1 (the host sets it). */
    public float lidProgress;
    /** getAnimationProgress */
    public float method_11312(float tickDelta) {
        return lidProgress;
    }
    /** tick */
    public static void method_31694(class_1937 world, class_2338 pos, class_2680 state, class_2627 blockEntity) {
    }
}

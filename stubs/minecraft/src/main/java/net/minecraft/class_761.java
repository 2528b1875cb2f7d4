package net.minecraft;

/** Stand-in for Minecraft's class_761 (WorldRenderer): renders nothing. */
public class class_761 {
    /** reload */
    public void method_3279() {
    }
    /** updateBlock(world, pos, oldState, newState, flags) */
    public void method_8570(class_1922 world, class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_1163 (BiomeColors): plain state, no game logic. */
public class class_1163 {
    public static int method_4961(class_1920 world, class_2338 pos) {
        return 0x3F76E4;
    }
    public static int method_4962(class_1920 world, class_2338 pos) {
        return 0x91BD59;
    }
    public static int method_4966(class_1920 world, class_2338 pos) {
        return 0x77AB2F;
    }
}

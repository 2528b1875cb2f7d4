package net.minecraft;

/** Stand-in for Minecraft's class_9944 (DataComponentTypes-era component): plain state, no game logic. */
public class class_9944 {
    public static class_5607 method_62070() {
        return class_5607.method_32110(new class_5609(new class_630.class_628(1, 0, 1, 14, 14, 14)), 64, 64);
    }
    public static class_5607 method_62071() {
        return class_5607.method_32110(new class_5609(new class_630.class_628(1, 0, 1, 14, 14, 14)), 64, 64);
    }
    public static class_5607 method_62072() {
        return class_5607.method_32110(new class_5609(new class_630.class_628(1, 0, 1, 14, 14, 14)), 64, 64);
    }
}

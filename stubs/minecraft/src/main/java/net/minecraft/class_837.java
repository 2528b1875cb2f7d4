package net.minecraft;

/** Stand-in for Minecraft's class_837 (SignBlockEntityRenderer): plain state, no game logic. */
public class class_837 {
    public static class_5607 method_32154(boolean wall) {
        return class_5607.method_32110(new class_5609(new class_630.class_628(-12, -14, -1, 24, 12, 2)), 64, 32);
    }
}

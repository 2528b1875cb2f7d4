package net.minecraft;

/** Stand-in for Minecraft's class_825 (BannerBlockEntityRenderer): plain state, no game logic. */
public class class_825 {
    public static class_5607 method_32136() {
        return class_5607.method_32110(new class_5609(new class_630.class_628(0, 0, 0, 16, 16, 6)), 64, 64);
    }
    public static class_5607 method_32137() {
        return class_5607.method_32110(new class_5609(new class_630.class_628(0, 0, 0, 16, 16, 6)), 64, 64);
    }
}

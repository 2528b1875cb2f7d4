package net.minecraft;

/** Stand-in for Minecraft's class_10378 (BannerModel): plain state, no game logic. */
public class class_10378 {
    public static class_5607 method_65190(boolean standing) {
        return class_5607.method_32110(new class_5609(new class_630.class_628(-1, -30, -1, 2, 42, 2)), 64, 64);
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_10377 (BannerFlagModel): plain state, no game logic. */
public class class_10377 {
    /** A banner flag model with a "flag" part. */
    public static class_5607 method_65189(boolean standing) {
        class_5609 data = new class_5609();
        data.method_32111().method_32116("flag").cuboids.add(new class_630.class_628(-10, 0, -2, 20, 40, 1));
        return class_5607.method_32110(data, 64, 64);
    }
}

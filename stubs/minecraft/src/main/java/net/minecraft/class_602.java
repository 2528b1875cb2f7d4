package net.minecraft;

/** Stand-in for Minecraft's class_602 (ShulkerEntityModel): plain state, no game logic. */
public class class_602 {
    /** A shulker model with a "lid" part. */
    public static class_5607 method_62115() {
        class_5609 data = new class_5609();
        data.method_32111().method_32116("lid").cuboids.add(new class_630.class_628(-8, -16, -8, 16, 12, 16));
        return class_5607.method_32110(data, 64, 64);
    }
}

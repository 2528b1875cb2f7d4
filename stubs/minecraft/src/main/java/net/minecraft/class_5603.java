package net.minecraft;

/** Stand-in for Minecraft's class_5603 (ModelTransform): plain state, no game logic. */
public class class_5603 {
    /** of(pivot, rotation) */
    public static class_5603 method_32091(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
        return new class_5603();
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_7833 (RotationAxis): plain state, no game logic. */
public class class_7833 {
    public static final class_7833 field_40714 = new class_7833();
    public static final class_7833 field_40716 = new class_7833();
    public static final class_7833 field_40718 = new class_7833();
    public org.joml.Quaternionf rotationDegrees(float degrees) {
        return new org.joml.Quaternionf();
    }
}

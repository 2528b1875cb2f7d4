package net.minecraft;

/** Stand-in for Minecraft's class_3532 (MathHelper): plain state, no game logic. */
public class class_3532 {
    /** wrapDegrees: into [-180, 180) */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
    public static int method_15357(double value) {
        return (int) Math.floor(value);
    }
    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}

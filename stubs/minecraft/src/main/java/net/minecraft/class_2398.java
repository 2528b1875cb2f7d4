package net.minecraft;

/** Stand-in for Minecraft's class_2398 (ParticleTypes): plain state, no game logic. */
public class class_2398 {
        /**
         * None of these types is registered in any registry here, unlike Minecraft's
         * ParticleTypes, which registers each one.
         */
        public static final class_2400 field_11240 = new class_2400();
    public static final class_2400 field_11248 = new class_2400();
    public static final class_2400 field_11220 = new class_2400();
    public static final class_2400 field_11205 = new class_2400();
    public static final class_2396<?> field_11208 = new class_2396<>();
    public static final class_2396<?> field_11209 = new class_2396<>();
    public static final class_2396<?> field_11227 = new class_2396<>();
    public static final class_2396<?> field_11236 = new class_2396<>();
    public static final class_2396<?> field_11221 = new class_2396<>();
    public static final class_2396<?> field_47494 = new class_2396<>();
    public static final class_2396<?> field_50252 = new class_2396<>();
    public static final class_2396<?> field_49140 = new class_2396<>();
    public static final class_2396<?> field_49139 = new class_2396<>();
    public static final class_2396<?> field_50248 = new class_2396<>();
}

package net.minecraft;

/** Stand-in for Minecraft's class_3417 (SoundEvents): plain state, no game logic. */
public class class_3417 {
    /**
     * Ids stay null here; the game's sound events carry their identifiers.
     */
    public static final class_3414 field_14627 = new class_3414();
    public static final class_3414 field_14709 = new class_3414();
    public static final class_3414 field_17265 = new class_3414();
    public static final class_3414 field_14833 = new class_3414();
    public static final class_3414 field_15224 = new class_3414();
    public static final class_3414 field_26972 = new class_3414();
    public static final class_3414 field_26973 = new class_3414();
}

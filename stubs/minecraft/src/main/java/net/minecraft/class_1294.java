package net.minecraft;

/** Stand-in for Minecraft's class_1294 (StatusEffects): plain state, no game logic. */
public class class_1294 {
    public static final class_6880<class_1291> field_5919 = new class_6880<>(new class_1291());
    public static final class_6880<class_1291> field_38092 = new class_6880<>(new class_1291());
}

package net.minecraft;

/** Stand-in for Minecraft's class_5134 (EntityAttributes): plain state, no game logic. */
public class class_5134 {
    public static final class_6880<class_1320> field_23719 = new class_6880<>(new class_1320("movement_speed"));
    public static final class_6880<class_1320> field_23728 = new class_6880<>(new class_1320("jump_strength"));
}

package net.minecraft;

/** Stand-in for Minecraft's class_2741 (Properties): plain state, no game logic. */
public class class_2741 {
    public static final class_2769<class_2745> field_12506 = new class_2769<>("type");
    public static final class_2769<class_2350> field_12481 = new class_2769<>("facing");
}

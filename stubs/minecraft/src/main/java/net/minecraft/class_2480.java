package net.minecraft;

/** Stand-in for Minecraft's class_2480 (ShulkerBoxBlock): plain state, no game logic. */
public class class_2480 extends class_2248 {
    public static final class_2769<class_2350> field_11496 = new class_2769<>("facing");
    public class_1767 color;
    public class_1767 method_10528() {
        return color;
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_2244 (BedBlock): plain state, no game logic. */
public class class_2244 extends class_2248 {
    public static final class_2769<class_2742> field_9967 = new class_2769<>("part");
    public static final class_2769<class_2350> field_11177 = new class_2769<>("facing");
    public class_1767 color = class_1767.field_7952;
    public class_1767 method_9487() {
        return color;
    }
}

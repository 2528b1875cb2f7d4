package net.minecraft;

/** Stand-in for Minecraft's class_1088 (ModelLoader): plain state, no game logic. */
public class class_1088 {
    public static final class_4730 field_20847 = new class_4730(class_1059.field_5275, class_2960.method_60654("entity/banner_base"));
}

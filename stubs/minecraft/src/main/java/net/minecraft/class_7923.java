package net.minecraft;

/** Stand-in for Minecraft's class_7923 (Registries): plain state, no game logic. */
public class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>();
    static {
        // The block registry answers minecraft:air for a block it does not hold.
        field_41175.defaultId = class_2960.method_60656("air");
    }
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>();
}

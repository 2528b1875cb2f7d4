package net.minecraft;

/** Stand-in for Minecraft's class_1767 (DyeColor): plain state, no game logic. */
public enum class_1767 {
    field_7952;
    public int method_7789() {
        return ordinal();
    }
    public int method_7787() {
        return 0xFFFFFF;
    }
}

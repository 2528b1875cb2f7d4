package net.minecraft;

/** Stand-in for Minecraft's class_2742 (BedPart): plain state, no game logic. */
public enum class_2742 {
    field_12560,
    field_12557;
}

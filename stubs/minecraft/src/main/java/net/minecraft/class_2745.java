package net.minecraft;

/** Stand-in for Minecraft's class_2745 (ChestType): plain state, no game logic. */
public enum class_2745 {
    field_12569,
    field_12574,
    field_12571;
}

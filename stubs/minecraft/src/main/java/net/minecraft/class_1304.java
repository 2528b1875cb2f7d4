package net.minecraft;

/** Stand-in for Minecraft's class_1304 (EquipmentSlot): plain state, no game logic. */
public enum class_1304 {
    field_6166,
    field_6169,
    field_6172,
    field_6174,
    /** MAINHAND */
    field_6173,
    /** OFFHAND */
    field_6171,
}

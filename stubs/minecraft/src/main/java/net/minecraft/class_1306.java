package net.minecraft;

/** Stand-in for Minecraft's class_1306 (Arm): plain state, no game logic. */
public enum class_1306 {
    /** LEFT */
    field_6182,
    /** RIGHT */
    field_6183;
}

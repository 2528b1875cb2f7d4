package net.minecraft;

/** Stand-in for Minecraft's class_1306 (Arm): plain state, no game logic. */
public enum class_1306 {
    /** RIGHT */
    field_6183;
}

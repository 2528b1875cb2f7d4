package net.minecraft;

/** Stand-in for Minecraft's class_1268 (Hand): plain state, no game logic. */
public enum class_1268 {
    field_5808,
}

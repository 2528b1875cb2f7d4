package net.minecraft;

/** Stand-in for Minecraft's class_5636 (CameraSubmersionType): plain state, no game logic. */
public enum class_5636 {
    field_27888,
}

package net.minecraft;

/** Stand-in for Minecraft's class_7920 (PlayerModelType): plain state, no game logic. */
public enum class_7920 {
    field_41122,
    field_41123;
}

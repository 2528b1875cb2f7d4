package net.minecraft;

/** Stand-in for Minecraft's class_4066 (ParticlesMode): plain state, no game logic. */
public enum class_4066 {
    field_18197,
    field_18198,
    field_18199
}

package net.minecraft;

/** Stand-in for Minecraft's class_3419 (SoundCategory): plain state, no game logic. */
public enum class_3419 {
}

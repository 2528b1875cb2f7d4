package net.minecraft;

/**
 * Stand-in for Minecraft's class_4066 (ParticlesMode): plain state, no game logic. The constants
 * carry the game's names, which name() returns in the game too.
 */
public enum class_4066 {
    ALL,
    DECREASED,
    MINIMAL
}

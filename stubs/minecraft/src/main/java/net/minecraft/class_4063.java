package net.minecraft;

/** Stand-in for Minecraft's class_4063 (CloudRenderMode): plain state, no game logic. */
public enum class_4063 {
    field_18162,
    field_18163,
    field_18164
}

package net.minecraft;

/** Stand-in for Minecraft's class_7417 (TextContent): plain state, no game logic. */
public interface class_7417 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_1569 (Monster): plain state, no game logic. */
public interface class_1569 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_9323 (ComponentMap): plain state, no game logic. */
public interface class_9323 {
}

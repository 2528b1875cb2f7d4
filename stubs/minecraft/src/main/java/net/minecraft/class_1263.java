package net.minecraft;

/** Stand-in for Minecraft's class_1263 (Inventory): plain state, no game logic. */
public interface class_1263 {
}

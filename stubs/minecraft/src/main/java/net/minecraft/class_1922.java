package net.minecraft;

/** Stand-in for Minecraft's class_1922 (BlockView): plain state, no game logic. */
public interface class_1922 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_11566 (ItemOwner): plain state, no game logic. */
public interface class_11566 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_4071 (Overlay): plain state, no game logic. */
public abstract class class_4071 {
}

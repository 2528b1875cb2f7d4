package net.minecraft;

/** Stand-in for Minecraft's class_11792 (crumbling overlay command): plain state, no game logic. */
public class class_11792 {
}

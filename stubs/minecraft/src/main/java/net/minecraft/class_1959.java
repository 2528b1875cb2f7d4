package net.minecraft;

/** Stand-in for Minecraft's class_1959 (Biome): plain state, no game logic. */
public class class_1959 {
}

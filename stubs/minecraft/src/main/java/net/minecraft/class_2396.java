package net.minecraft;

/** Stand-in for Minecraft's class_2396 (ParticleType): plain state, no game logic. */
public class class_2396<T extends class_2394> {
}

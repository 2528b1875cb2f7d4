package net.minecraft;

/** Stand-in for Minecraft's class_703 (Particle): plain state, no game logic. */
public class class_703 {
}

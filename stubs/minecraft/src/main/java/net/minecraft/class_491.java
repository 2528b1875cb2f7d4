package net.minecraft;

/** Stand-in for Minecraft's class_491 (HorseScreen): plain state, no game logic. */
public class class_491 extends class_465<class_1703> {
}

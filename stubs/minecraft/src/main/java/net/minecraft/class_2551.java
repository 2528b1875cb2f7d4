package net.minecraft;

/** Stand-in for Minecraft's class_2551 (WallSignBlock): plain state, no game logic. */
public class class_2551 extends class_2508 {
}

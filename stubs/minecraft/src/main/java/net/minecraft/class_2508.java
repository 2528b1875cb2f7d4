package net.minecraft;

/** Stand-in for Minecraft's class_2508 (SignBlock): plain state, no game logic. */
public class class_2508 extends class_2478 {
}

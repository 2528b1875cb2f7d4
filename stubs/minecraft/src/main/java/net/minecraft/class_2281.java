package net.minecraft;

/** Stand-in for Minecraft's class_2281 (ChestBlock): plain state, no game logic. */
public class class_2281 extends class_2248 {
}

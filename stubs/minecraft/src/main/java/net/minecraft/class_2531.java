package net.minecraft;

/** Stand-in for Minecraft's class_2531 (TrappedChestBlock): plain state, no game logic. */
public class class_2531 extends class_2281 {
}

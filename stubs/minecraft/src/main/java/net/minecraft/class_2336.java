package net.minecraft;

/** Stand-in for Minecraft's class_2336 (EnderChestBlock): plain state, no game logic. */
public class class_2336 extends class_2248 {
}

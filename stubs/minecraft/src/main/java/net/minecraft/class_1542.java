package net.minecraft;

/** Stand-in for Minecraft's class_1542 (ItemEntity): plain state, no game logic. */
public class class_1542 extends class_1297 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_1541 (TntEntity): plain state, no game logic. */
public class class_1541 extends class_1297 {
}

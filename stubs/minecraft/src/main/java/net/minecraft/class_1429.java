package net.minecraft;

/** Stand-in for Minecraft's class_1429 (AnimalEntity): plain state, no game logic. */
public abstract class class_1429 extends class_1308 {
}

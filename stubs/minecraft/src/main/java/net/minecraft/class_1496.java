package net.minecraft;

/** Stand-in for Minecraft's class_1496 (AbstractHorseEntity): plain state, no game logic. */
public abstract class class_1496 extends class_1429 {
}

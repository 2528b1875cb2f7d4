package net.minecraft;

/** Stand-in for Minecraft's class_7469 (MessageSignatureData): plain state, no game logic. */
public class class_7469 {
}

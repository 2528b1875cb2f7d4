package net.minecraft;

/** Stand-in for Minecraft's class_7591 (MessageIndicator): plain state, no game logic. */
public class class_7591 {
}

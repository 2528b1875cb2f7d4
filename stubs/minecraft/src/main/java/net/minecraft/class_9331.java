package net.minecraft;

/** Stand-in for Minecraft's class_9331 (ComponentType): plain state, no game logic. */
public class class_9331<T> {
}

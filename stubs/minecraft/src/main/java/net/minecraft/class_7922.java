package net.minecraft;

/** Stand-in for Minecraft's class_7922 (DefaultedRegistry): plain state, no game logic. */
public class class_7922<T> extends class_2378<T> {
}

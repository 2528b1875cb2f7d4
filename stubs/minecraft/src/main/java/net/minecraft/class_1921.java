package net.minecraft;

/** Stand-in for Minecraft's class_1921 (RenderLayer): plain state, no game logic. */
public class class_1921 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_4604 (Frustum): plain state, no game logic. */
public class class_4604 {
}

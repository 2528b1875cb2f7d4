package net.minecraft;

/** Stand-in for Minecraft's class_364 (Element): plain state, no game logic. */
public interface class_364 {
}

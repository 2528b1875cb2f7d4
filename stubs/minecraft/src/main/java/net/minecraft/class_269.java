package net.minecraft;

/** Stand-in for Minecraft's class_269 (Scoreboard): plain state, no game logic. */
public class class_269 {
}

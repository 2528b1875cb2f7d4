package net.minecraft;

/** Stand-in for Minecraft's class_266 (ScoreboardObjective): plain state, no game logic. */
public class class_266 {
}

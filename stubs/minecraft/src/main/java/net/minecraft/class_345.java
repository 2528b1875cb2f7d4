package net.minecraft;

/** Stand-in for Minecraft's class_345 (ClientBossBar): plain state, no game logic. */
public class class_345 {
}

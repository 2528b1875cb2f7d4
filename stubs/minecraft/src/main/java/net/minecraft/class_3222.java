package net.minecraft;

/** Stand-in for Minecraft's class_3222 (ServerPlayerEntity): plain state, no game logic. */
public class class_3222 extends class_1657 {
}

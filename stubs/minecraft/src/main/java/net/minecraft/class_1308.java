package net.minecraft;

/** Stand-in for Minecraft's class_1308 (MobEntity): plain state, no game logic. */
public abstract class class_1308 extends class_1309 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_10055 (PlayerEntityRenderState): plain state, no game logic. */
public class class_10055 extends class_10034 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_10933 (HitboxesRenderState): plain state, no game logic. */
public class class_10933 {
}

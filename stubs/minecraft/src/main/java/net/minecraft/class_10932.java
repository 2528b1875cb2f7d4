package net.minecraft;

/** Stand-in for Minecraft's class_10932 (HitboxRenderState): plain state, no game logic. */
public class class_10932 {
}

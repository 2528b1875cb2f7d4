package net.minecraft;

/** Stand-in for Minecraft's class_2185 (AbstractBannerBlock): plain state, no game logic. */
public abstract class class_2185 extends class_2248 {
}

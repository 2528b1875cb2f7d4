package net.minecraft;

/** Stand-in for Minecraft's class_1087 (BakedModel): plain state, no game logic. */
public interface class_1087 {
}

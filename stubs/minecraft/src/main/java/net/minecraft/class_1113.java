package net.minecraft;

/** Stand-in for Minecraft's class_1113 (SoundInstance): plain state, no game logic. */
public interface class_1113 {
}

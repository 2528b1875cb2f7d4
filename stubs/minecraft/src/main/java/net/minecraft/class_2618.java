package net.minecraft;

/** Stand-in for Minecraft's class_2618 (LidOpenable): plain state, no game logic. */
public interface class_2618 {
}

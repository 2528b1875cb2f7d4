package net.minecraft;

/** Stand-in for Minecraft's class_5684 (TooltipComponent): plain state, no game logic. */
public interface class_5684 {
}

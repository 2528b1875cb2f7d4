package net.minecraft;

/** Stand-in for Minecraft's class_8000 (TooltipPositioner): plain state, no game logic. */
public interface class_8000 {
}

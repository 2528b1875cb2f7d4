package net.minecraft;

/** Stand-in for Minecraft's class_11910 (MouseInput): plain state, no game logic. */
public record class_11910(int comp_4801, int comp_4802) {
}

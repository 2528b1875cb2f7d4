package net.minecraft;

/** Stand-in for Minecraft's class_11905 (CharInput): plain state, no game logic. */
public record class_11905(int comp_4793, int comp_4794) {
}

package net.minecraft;

/** Stand-in for Minecraft's class_4719 (WoodType): plain state, no game logic. */
public record class_4719(String comp_1299) {
}

package net.minecraft;

/** Stand-in for Minecraft's class_1836 (TooltipType). */
public interface class_1836 {
}

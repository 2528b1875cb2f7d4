package net.minecraft;

/** Stand-in for Minecraft's class_1723 (PlayerScreenHandler): the player's own inventory menu. */
public class class_1723 extends class_1703 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_7471 (SignedMessage). */
public class class_7471 {
}

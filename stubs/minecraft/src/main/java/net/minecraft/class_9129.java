package net.minecraft;

/** Stand-in for Minecraft's class_9129 (RegistryByteBuf): plain state, no game logic. */
public class class_9129 extends class_2540 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_745 (OtherClientPlayerEntity): another player in the world, plain state. */
public class class_745 extends class_742 {
}

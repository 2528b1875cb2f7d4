package net.minecraft;

/** Stand-in for Minecraft's class_2643 (EndGatewayBlockEntity): plain state, no game logic. */
public class class_2643 extends class_2586 {
}

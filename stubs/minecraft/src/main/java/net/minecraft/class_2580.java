package net.minecraft;

/** Stand-in for Minecraft's class_2580 (BeaconBlockEntity): plain state, no game logic. */
public class class_2580 extends class_2586 {
}

package net.minecraft;

/** Stand-in for Minecraft's class_1642 (ZombieEntity): a hostile mob, plain state. */
public class class_1642 extends class_1308 implements class_1569 {
}

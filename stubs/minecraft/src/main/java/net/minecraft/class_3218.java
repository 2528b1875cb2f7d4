package net.minecraft;

/** Stand-in for Minecraft's class_3218 (ServerWorld): a world on the integrated server. */
public class class_3218 extends class_1937 {
    public class_3218() {
        isClient = false;
    }
}

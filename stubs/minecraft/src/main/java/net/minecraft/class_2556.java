package net.minecraft;

/** Stand-in for Minecraft's class_2556 (MessageType). */
public class class_2556 {
    /** MessageType.Parameters */
    public static class class_7602 {
    }
}

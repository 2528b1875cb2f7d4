package net.minecraft;

/** Stand-in for Minecraft's class_2966 (Bootstrap): plain state, no game logic. */
public class class_2966 {
    /** initialize */
    public static void method_12851() {
    }
}

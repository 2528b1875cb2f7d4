package net.minecraft;

/** Stand-in for Minecraft's class_5605 (Dilation): plain state, no game logic. */
public class class_5605 {
    /** NONE */
    public static final class_5605 field_27715 = new class_5605();
}

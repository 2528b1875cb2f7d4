package net.minecraft;

/** Stand-in for Minecraft's class_2246 (Blocks): plain state, no game logic. */
public class class_2246 {
        /** CHEST */
        public static final class_2248 field_10034 = new class_2248();
    public static final class_2248 field_10340 = new class_2248();
}

package net.minecraft;

/** Stand-in for Minecraft's class_9927 (InactivityFpsLimit): plain state, no game logic. */
public class class_9927 {
        public static final class_9927 field_52743 = new class_9927();
}

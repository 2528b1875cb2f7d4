package net.minecraft;

/** Stand-in for Minecraft's class_2215 (BannerBlock): plain state, no game logic. */
public class class_2215 extends class_2185 {
    public static final class_2769<Integer> field_9924 = new class_2769<>("rotation");
}

package net.minecraft;

/** Stand-in for Minecraft's class_2546 (WallBannerBlock): plain state, no game logic. */
public class class_2546 extends class_2185 {
    public static final class_2769<class_2350> field_11722 = new class_2769<>("facing");
}

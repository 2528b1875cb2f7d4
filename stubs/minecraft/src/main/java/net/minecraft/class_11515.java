package net.minecraft;

/** Stand-in for Minecraft's class_11515 (BlockRenderLayer): plain state, no game logic. */
public class class_11515 {
    public static final class_11515 field_60925 = new class_11515();
}

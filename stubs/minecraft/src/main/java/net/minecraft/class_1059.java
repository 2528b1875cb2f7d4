package net.minecraft;

/** Stand-in for Minecraft's class_1059 (SpriteAtlasTexture): plain state, no game logic. */
public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = class_2960.method_60654("textures/atlas/blocks.png");
}

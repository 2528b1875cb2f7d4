package net.minecraft;

/** Stand-in for Minecraft's class_7532 (PlayerSkinDrawer): plain state, no game logic. */
public class class_7532 {
    /** draw(context, skinTextures, x, y, size, color): recorded as a face line. */
    public static void method_44443(class_332 context, class_8685 skin, int x, int y, int size, int color) {
        context.drawn.add("face " + context.at(x, y) + " " + size);
    }
    /** draw(context, skinTextures, x, y, size): recorded as a face line. */
    public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) {
        context.drawn.add("face " + context.at(x, y) + " " + size);
    }
}

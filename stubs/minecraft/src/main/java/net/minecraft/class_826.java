package net.minecraft;

/** Stand-in for Minecraft's class_826 (BedBlockEntityRenderer): plain state, no game logic. */
public class class_826 {
    public static boolean christmas;
    public static boolean method_65559() {
        return christmas;
    }
}

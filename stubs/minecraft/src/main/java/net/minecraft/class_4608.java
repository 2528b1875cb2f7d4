package net.minecraft;

/** Stand-in for Minecraft's class_4608 (OverlayTexture): plain state, no game logic. */
public class class_4608 {
    /** texture */
    private final class_1043 field_21013 = new class_1043(() -> "overlay", 16, 16, false);
    public static int method_23625(int u, int v) {
        return u | v << 16;
    }
}

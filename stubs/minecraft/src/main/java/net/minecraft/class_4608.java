package net.minecraft;

/** Stand-in for Minecraft's class_4608 (OverlayTexture): plain state, no rendering. */
public class class_4608 {
    /** texture: rows 0 to 7 hold the hurt flash, the rest is clear white. */
    public final class_1043 field_21013 = new class_1043(() -> "overlay", 16, 16, false);
    public class_4608() {
        class_1011 image = field_21013.method_4525();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) image.method_61941(x, y, y < 8 ? 0xB2FF0000 : 0x00FFFFFF);
        }
        field_21013.method_4524();
    }
    public static int method_23625(int u, int v) {
        return u | v << 16;
    }
}

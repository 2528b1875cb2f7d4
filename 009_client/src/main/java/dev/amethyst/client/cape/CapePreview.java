/*
 * Builds one composite texture, the skin in the left square and the top of the cape on the right,
 * and registers it under the fixed previewLocation. Only the last skin|cape key is remembered: a
 * repeat call returns the location if that build finished, otherwise null, without redoing the
 * work. Source images come as copies from ClientHooks.loadImage and are closed in finally.
 */
package dev.amethyst.client.cape;

import dev.amethyst.client.hook.ClientHooks;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CapePreview {
    private static final class_2960 previewLocation = class_2960.method_60655("amethyst", "preview/look");
    private static String lastPreviewKey;
    private static boolean previewReady;

    private CapePreview() {
    }

    public static class_2960 renderPreview(PlayerLook entry) {
        String key = entry.skin() + "|" + entry.cape();
        if (key.equals(lastPreviewKey)) {
            return previewReady ? previewLocation : null;
        }
        lastPreviewKey = key;
        previewReady = false;

        class_1011 skin = ClientHooks.loadImage(entry.skin());
        if (skin == null) {
            // Clearing the key lets a later call retry once the skin can be loaded.
            lastPreviewKey = null;
            return null;
        }
        class_1011 cape = entry.cape() == null ? null : ClientHooks.loadImage(entry.cape());
        try {
            // Scale follows the larger of the skin's and the cape's width in 64-pixel units, the
            // cape's part capped at 4; the preview is 128 by 64 times that.
            int scale = Math.max(1, Math.max(skin.method_4307() / 64, cape == null ? 1 : Math.min(4, cape.method_4307() / 64)));
            class_1011 preview = new class_1011(64 * scale * 2, 64 * scale, true);
            boolean legacy = skin.method_4323() * 2 == skin.method_4307();
            int skinWidth = skin.method_4307();
            int skinHeight = skin.method_4323();
            for (int y = 0; y < 64 * scale; y++) {
                for (int x = 0; x < 64 * scale; x++) {
                    int sx = x * skinWidth / (64 * scale);
                    // A legacy 64x32 skin is read as if it were 64 rows tall, so rows 32 and up go
                    // through sampleSkinPixel.
                    int sy = y * (legacy ? skinHeight * 2 : skinHeight) / (64 * scale);
                    preview.method_61941(x, y, legacy ? sampleSkinPixel(skin, sx, sy, skinWidth / 64) : skin.method_61940(sx, sy));
                }
            }
            if (cape != null) {
                int capeWidth = cape.method_4307();
                int capeHeight = cape.method_4323();
                for (int y = 0; y < 32 * scale; y++) {
                    for (int x = 0; x < 64 * scale; x++) {
                        // Only the top capeWidth/2 rows of the cape are sampled, clamped to its
                        // last row, so a stacked animated cape shows its first frame. Example:
                        // width 64 at scale 1 maps y to y.
                        preview.method_61941(64 * scale + x, y, cape.method_61940(x * capeWidth / (64 * scale), Math.min(capeHeight - 1, y * capeWidth / 2 / (32 * scale))));
                    }
                }
            }
            class_310.method_1551().method_1531().method_4616(previewLocation, new class_1043(() -> "Amethyst preview", preview));
            previewReady = true;
            return previewLocation;
        } finally {
            skin.close();
            if (cape != null) {
                cape.close();
            }
        }
    }

    // Legacy 64x32 skins have no lower half; the left leg and arm reuse the right ones.
    private static int sampleSkinPixel(class_1011 skin, int x, int y, int scale) {
        if (y < 32 * scale) {
            return skin.method_61940(x, y);
        }
        int cellX = x / scale;
        int cellY = y / scale;
        // Example at scale 1: cell (20, 52) reads (4, 20); in the next branch cell (36, 50) reads
        // (44, 18). Lower cells outside both ranges are transparent.
        if (cellY >= 48 && cellX >= 16 && cellX < 32) {
            int nx = (cellX - 16) * scale + x % scale;
            int ny = (cellY - 32) * scale + y % scale;
            return skin.method_61940(nx, ny);
        }
        if (cellY >= 48 && cellX >= 32 && cellX < 48) {
            int nx = (cellX + 8) * scale + x % scale;
            int ny = (cellY - 32) * scale + y % scale;
            return skin.method_61940(nx, ny);
        }
        return 0;
    }
}

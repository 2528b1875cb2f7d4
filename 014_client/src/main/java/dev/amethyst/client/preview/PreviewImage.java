/*
 * Builds one texture showing a player's skin and cape side by side for a preview, and reuses it
 * while the same skin and cape are requested. The left square holds the skin normalised to the
 * 64x64 layout, and the top of the right square holds the cape. The result is registered under a
 * single fixed id.
 */
package dev.amethyst.client.preview;

import dev.amethyst.client.util.ClientHelper;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class PreviewImage {
    private static final class_2960 previewId = class_2960.method_60655("amethyst", "preview/look");
    private static String cachedKey;
    private static boolean cachedReady;

    private PreviewImage() {
    }

    public static class_2960 preparePreview(PlayerSkinInfo info) {
        String key = info.skin() + "|" + info.cape();
        // A repeated key returns the earlier result without reloading; a failed skin load clears
        // the key so the next call retries.
        if (key.equals(cachedKey)) return cachedReady ? previewId : null;

        cachedKey = key;
        cachedReady = false;
        class_1011 skin = ClientHelper.loadImage(info.skin());
        if (skin == null) {
            cachedKey = null;
            return null;
        }

        class_1011 cape = info.cape() == null ? null : ClientHelper.loadImage(info.cape());
        try {
            // The output scale follows the skin's width over 64, raised by the cape's width over
            // 64 capped at 4; a 128-wide skin gives 2 and a 256x128 image.
            int scale = Math.max(1, Math.max(skin.method_4307() / 64, cape == null ? 1 : Math.min(4, cape.method_4307() / 64)));
            class_1011 image = new class_1011(128 * scale, 64 * scale, true);
            boolean legacy = skin.method_4323() * 2 == skin.method_4307();
            int w = skin.method_4307();
            int h = skin.method_4323();
            for (int y = 0; y < 64 * scale; y++) {
                for (int x = 0; x < 64 * scale; x++) {
                    int sx = x * w / (64 * scale);
                    // For a legacy skin, rows run over twice its height, so the lower half falls
                    // past the image and sampleSkinPixel remaps it.
                    int sy = y * (legacy ? h * 2 : h) / (64 * scale);
                    image.method_61941(x, y, legacy ? sampleSkinPixel(skin, sx, sy, w / 64) : skin.method_61940(sx, sy));
                }
            }

            if (cape != null) {
                int cw = cape.method_4307();
                int ch = cape.method_4323();
                for (int y = 0; y < 32 * scale; y++) {
                    for (int x = 0; x < 64 * scale; x++) {
                        // Source rows are scaled by half the cape width, not its height, and
                        // clamped to the last row.
                        image.method_61941(64 * scale + x, y, cape.method_61940(x * cw / (64 * scale), Math.min(ch - 1, y * cw / 2 / (32 * scale))));
                    }
                }
            }

            class_310.method_1551().method_1531().method_4616(previewId, new class_1043(() -> "Amethyst preview", image));
            cachedReady = true;
            return previewId;
        } finally {
            skin.close();
            if (cape != null) cape.close();
        }
    }

    // Reads a legacy 64x32 skin as if it had the 64x64 layout, filling the lower half from its leg and arm regions.
    private static int sampleSkinPixel(class_1011 image, int x, int y, int scale) {
        if (y < 32 * scale) return image.method_61940(x, y);
        int u = x / scale;
        int v = y / scale;
        // At scale 1, texel (20, 50) is read from (4, 18).
        if (v >= 48 && u >= 16 && u < 32) return image.method_61940((u - 16) * scale + x % scale, (v - 32) * scale + y % scale);
        if (v >= 48 && u >= 32 && u < 48) return image.method_61940((u + 8) * scale + x % scale, (v - 32) * scale + y % scale);
        return 0;
    }
}

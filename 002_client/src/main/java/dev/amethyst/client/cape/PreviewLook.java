package dev.amethyst.client.cape;

import dev.amethyst.client.camera.CameraSource;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** The composite preview look: skin and cape in one 128×64 image. */
public final class PreviewLook {

    private static final class_2960 previewId =
            class_2960.method_60655("amethyst", "preview/look");
    private static String cachedKey;
    private static boolean cacheReady;

    private PreviewLook() {}

    /**
     * Builds (or returns the cached) preview texture: the skin scaled into the
     * left 64×64 half, the cape into the top of the right half.
     */
    public static class_2960 buildPreview(SkinTextures skin) {
        String key = skin.skin() + "|" + skin.cape();
        // The same skin|cape key returns the cached id, or null while the build for that key has
        // not completed.
        if (key.equals(cachedKey)) return cacheReady ? previewId : null;
        cachedKey = key;
        cacheReady = false;

        class_1011 face = CameraSource.loadImage(skin.skin());
        if (face == null) {
            // Clearing the key makes the next call retry instead of hitting the cache.
            cachedKey = null; // image not available — retry on the next call
            return null;
        }
        class_1011 cape = skin.cape() == null ? null : CameraSource.loadImage(skin.cape());
        try {
            // A 128-wide skin gives factor 2; the cape adds at most 4 (a 512-wide cape still gives
            // 4). The output is then 256×128 or 512×256.
            int factor = Math.max(1, Math.max(
                    face.method_4307() / 64,
                    cape == null ? 1 : Math.min(4, cape.method_4307() / 64)));
            class_1011 out = new class_1011(128 * factor, 64 * factor, true);
            // A skin whose height is half its width (for example 64×32) uses the legacy layout.
            boolean legacy = face.method_4323() * 2 == face.method_4307();
            int fW = face.method_4307(), fH = face.method_4323();
            for (int y = 0; y < 64 * factor; y++) {
                for (int x = 0; x < 64 * factor; x++) {
                    int sx = x * fW / (64 * factor);
                    // Legacy skins scale against twice their height, so rows past the source
                    // height reach sampleSkinPixel's lower-half mapping.
                    int sy = y * (legacy ? fH * 2 : fH) / (64 * factor);
                    out.method_61941(x, y, legacy
                            ? sampleSkinPixel(face, sx, sy, fW / 64) : face.method_61940(sx, sy));
                }
            }
            if (cape != null) {
                int cW = cape.method_4307(), cH = cape.method_4323();
                for (int y = 0; y < 32 * factor; y++) {
                    for (int x = 0; x < 64 * factor; x++) {
                        out.method_61941(64 * factor + x, y, cape.method_61940(
                                x * cW / (64 * factor),
                                Math.min(cH - 1, y * cW / 2 / (32 * factor))));
                    }
                }
            }
            class_310.method_1551().method_1531()
                    .method_4616(previewId, new class_1043(out));
            cacheReady = true;
            return previewId;
        } finally {
            face.close();
            if (cape != null) cape.close();
        }
    }

    /**
     * Samples one pixel of the 64×64 layout ({@code scale} pixels per cell) from a
     * legacy 64×32 skin: the upper half directly, two lower cell ranges from the
     * skin's leg area, everything else transparent.
     */
    private static int sampleSkinPixel(class_1011 skin, int x, int y, int scale) {
        // In cell units, a row below 32 is inside the legacy sheet.
        if (y < 32 * scale) return skin.method_61940(x, y); // upper half maps directly
        int cx = x / scale, cy = y / scale;
        // Cell (20, 50) reads from cell (4, 18), and cell (40, 50) reads from cell (48, 18). Other
        // lower cells are transparent.
        if (cy >= 48 && cx >= 16 && cx < 32) {
            return skin.method_61940(
                    (cx - 16) * scale + x % scale, (cy - 32) * scale + y % scale);
        }
        if (cy >= 48 && cx >= 32 && cx < 48) {
            return skin.method_61940(
                    (cx + 8) * scale + x % scale, (cy - 32) * scale + y % scale);
        }
        return 0;
    }
}

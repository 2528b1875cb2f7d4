package dev.amethyst.client.cape;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import dev.amethyst.client.helper.ClientHooks;

/**
 * Paints a wardrobe entry's skin into the left half of one image, in the
 * 64x64 layout, with its cape's first frame to the right.
 */
public final class CapePreview {

    private CapePreview() {
    }

    /**
     * One shared texture: each new preview replaces the previous one at this location.
     */
    private static final class_2960 PREVIEW_LOCATION = class_2960.method_60655("amethyst", "preview/look");
    private static String lastKey;
    private static boolean previewReady;

    /**
     * Builds the preview texture for this entry: the skin, with its cape to the
     * right (or {@code null} when the skin could not be read).
     */
    public static class_2960 buildPreview(SkinEntry entry) {
        String key = entry.skinTexture() + "|" + entry.capeTexture();
        // Same skin and cape as last time reuses the texture; a missing cape appears as "null" in
        // the key.
        if (key.equals(lastKey)) return previewReady ? PREVIEW_LOCATION : null;
        lastKey = key;
        previewReady = false;

        class_1011 skinImg = ClientHooks.loadImage(entry.skinTexture());
        if (skinImg == null) {
            // Cleared so the next call tries to read the skin again.
            lastKey = null;
            return null;
        }
        class_1011 capeImg = entry.capeTexture() == null ? null : ClientHooks.loadImage(entry.capeTexture());
        try {
            // A 64-wide skin with a 256-wide cape gives scale 4, so a 512x256 preview; the cape's
            // share is capped at 4.
            int scale = Math.max(1, Math.max(skinImg.method_4307() / 64,
                    capeImg == null ? 1 : Math.min(4, capeImg.method_4307() / 64)));
            class_1011 preview = new class_1011(128 * scale, 64 * scale, true);
            // Legacy skins (twice as wide as tall) are drawn in the 64x64 layout,
            // with the left arm and leg taken from the right ones.
            int squeeze = skinImg.method_4323() * 2 == skinImg.method_4307() ? 1 : 0;
            for (int y = 0; y < 64 * scale; y++) {
                for (int x = 0; x < 64 * scale; x++) {
                    int sx = x * skinImg.method_4307() / (64 * scale);
                    // Legacy skins are read as if twice as tall: for a 64x32 skin at scale 1, sy
                    // runs 0 to 63 and samplePixel fills the missing rows.
                    int sy = y * (squeeze != 0 ? skinImg.method_4323() * 2 : skinImg.method_4323()) / (64 * scale);
                    int argb = squeeze != 0
                            ? samplePixel(skinImg, sx, sy, skinImg.method_4307() / 64)
                            : skinImg.method_61940(sx, sy);
                    preview.method_61941(x, y, argb);
                }
            }
            if (capeImg != null) {
                int capeW = capeImg.method_4307();
                int capeH = capeImg.method_4323();
                // The first frame of the cape sheet.
                for (int y = 0; y < 32 * scale; y++) {
                    // A frame is half as tall as the cape is wide; rows past the sheet's end
                    // repeat its last row.
                    int capeY = Math.min(capeH - 1, y * capeW / 2 / (32 * scale));
                    for (int x = 0; x < 64 * scale; x++) {
                        preview.method_61941(64 * scale + x, y,
                                capeImg.method_61940(x * capeW / (64 * scale), capeY));
                    }
                }
            }
            class_310.method_1551().method_1531().method_4616(
                    PREVIEW_LOCATION,
                    new class_1043(() -> "Amethyst preview", preview));
            previewReady = true;
            // Cleared so the next call builds it again once the cape image is loaded.
            if (capeImg == null && entry.capeTexture() != null) lastKey = null;
            return PREVIEW_LOCATION;
        } finally {
            // Source images are closed even on failure; the preview image now belongs to its
            // texture.
            skinImg.close();
            if (capeImg != null) capeImg.close();
        }
    }

    /** Reads a legacy skin pixel at 64x64-layout coordinates; the left leg and arm come from the right ones, other lower parts stay transparent. */
    private static int samplePixel(class_1011 img, int x, int y, int grid) {
        if (y < 32 * grid) return img.method_61940(x, y); // upper half is the same in both layouts
        int tx = x / grid;
        int ty = y / grid;
        // Tile (16,48) is read from (0,16).
        if (ty >= 48 && tx >= 16 && tx < 32) { // left leg, from the right leg
            return img.method_61940((tx - 16) * grid + x % grid, (ty - 32) * grid + y % grid);
        }
        // Left arm: tile (32,48) is read from (40,16).
        if (ty >= 48 && tx >= 32 && tx < 48) return img.method_61940((tx + 8) * grid + x % grid, (ty - 32) * grid + y % grid);
        return 0x00000000;
    }
}

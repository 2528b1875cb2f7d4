/*
 * Composes one preview texture from a LookSpec: the skin, resampled to the 64x64 layout, fills the
 * left square and the cape's first frame fills the top of the right half. The result is registered
 * under a single fixed id and rebuilt only when the skin or cape id changes; lastKey and ready
 * remember the last build between calls.
 */
package dev.amethyst.client.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import dev.amethyst.client.screen.ClientHelper;

/**
 * Builds and caches preview image.
 */
public final class PreviewRenderer {
    private static final Identifier previewId = Identifier.fromNamespaceAndPath("amethyst", "preview/look");

    private static String lastKey;
    private static boolean ready;

    private PreviewRenderer() {
    }

    public static Identifier buildPreview(LookSpec look) {
        // Keyed on the two ids; a repeated key returns the built texture, or null if that build
        // did not finish.
        String key = look.skin() + "|" + look.cape();
        if (key.equals(lastKey)) {
            return ready ? previewId : null;
        }
        lastKey = key;
        ready = false;
        NativeImage skin = ClientHelper.copyTextureImage(look.skin());
        if (skin == null) {
            // Clearing the key lets the next call try again when the skin image cannot be copied
            // yet.
            lastKey = null;
            return null;
        }
        NativeImage cape = look.cape() == null ? null : ClientHelper.copyTextureImage(look.cape());
        try {
            // Scale follows the larger of skin width/64 and cape width/64, the latter capped at 4;
            // e.g. a 64-wide skin with a 128-wide cape gives 2 and a 256x128 output.
            int scale = Math.max(1, Math.max(skin.getWidth() / 64,
                    cape == null ? 1 : Math.min(4, cape.getWidth() / 64)));
            NativeImage out = new NativeImage(128 * scale, 64 * scale, true);
            // A 2:1 skin uses the legacy 64x32 layout; its rows are read as if the image were
            // twice as tall, and samplePixel fills the missing lower half.
            boolean hd = skin.getHeight() * 2 == skin.getWidth();
            int sWidth = skin.getWidth();
            int sHeight = skin.getHeight();
            for (int y = 0; y < 64 * scale; y++) {
                for (int x = 0; x < 64 * scale; x++) {
                    int sx = x * sWidth / (64 * scale);
                    int sy = y * (hd ? sHeight * 2 : sHeight) / (64 * scale);
                    out.setPixel(x, y, hd ? samplePixel(skin, sx, sy, sWidth / 64) : skin.getPixel(sx, sy));
                }
            }
            if (cape != null) {
                int cWidth = cape.getWidth();
                int cHeight = cape.getHeight();
                for (int y = 0; y < 32 * scale; y++) {
                    for (int x = 0; x < 64 * scale; x++) {
                        int cx = x * cWidth / (64 * scale);
                        // Only the top cWidth/2 rows, the first frame, are read; e.g. a 64x128
                        // four-frame cape maps y 0..31 to rows 0..31.
                        int cy = Math.min(cHeight - 1, y * cWidth / 2 / (32 * scale));
                        out.setPixel(64 * scale + x, y, cape.getPixel(cx, cy));
                    }
                }
            }
            Minecraft.getInstance().getTextureManager()
                    .register(previewId, new DynamicTexture(() -> "Amethyst preview", out));
            ready = true;
            return previewId;
        } finally {
            skin.close();
            if (cape != null) cape.close();
        }
    }

    /**
     * Reads a pixel of the 64x64 layout from a 64x32 skin; the lower legs and
     * arms are taken from the legacy ones, anything else below row 32 is transparent.
     */
    private static int samplePixel(NativeImage image, int x, int y, int s) {
        if (y < 32 * s) {
            return image.getPixel(x, y);
        }
        // Maps the lower half of the 64x64 layout back onto the legacy image in 64-unit cells:
        // columns 16..31 come from columns 0..15 and columns 32..47 from 40..55, both 32 rows up;
        // e.g. cell (20, 50) reads (4, 18) and cell (36, 50) reads (44, 18).
        int cx = x / s;
        int cy = y / s;
        if (cy >= 48 && cx >= 16 && cx < 32) {
            return image.getPixel((cx - 16) * s + x % s, (cy - 32) * s + y % s);
        }
        if (cy >= 48 && cx >= 32 && cx < 48) {
            return image.getPixel((cx + 8) * s + x % s, (cy - 32) * s + y % s);
        }
        return 0;
    }
}

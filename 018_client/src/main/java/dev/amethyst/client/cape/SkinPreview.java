package dev.amethyst.client.cape;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.chat.ChatMessenger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Skin+cape flat texture for the Look screen. Old 64x32 skins are remapped to
 * the 64x64 layout.
 */
public final class SkinPreview {
    private SkinPreview() {
    }

    private static final Identifier PREVIEW_ID =
            Identifier.fromNamespaceAndPath("amethyst", "preview/look");
    private static String lastKey;
    private static boolean rendered;

    // == PREVIEW ==
    /**
     * Gets or creates the preview texture for a skin and optional cape.
     *
     * @param profile                      skin profile
     * @return                             preview texture id, or null
     */
    public static Identifier renderPreview(SkinProfile profile) {
        String key = profile.skin() + "|" + profile.cape();
        if (key.equals(lastKey)) {
            // The same skin and cape return the earlier result; if rendering threw after lastKey
            // was set, this keeps returning null for that key.
            return rendered ? PREVIEW_ID : null;
        }
        lastKey = key;
        rendered = false;
        NativeImage skin = ChatMessenger.loadImage(profile.skin());
        if (skin == null) {
            // Cleared so a skin that failed to load is tried again on the next call.
            lastKey = null;
            return null;
        }
        int scale;
        NativeImage cape = profile.cape() == null ? null
                : ChatMessenger.loadImage(profile.cape());
        try {
            // Scale follows the skin width / 64 or the cape width / 64 capped at 4, whichever is
            // larger. A 128-wide skin gives scale 2 and a 256x128 preview.
            scale = Math.max(1, Math.max(skin.getWidth() / 64,
                    cape == null ? 1 : Math.min(4, cape.getWidth() / 64)));
            NativeImage preview = new NativeImage(128 * scale, 64 * scale, true);
            // A skin twice as wide as tall, such as 64x32, uses the old layout.
            boolean oldLayout = skin.getHeight() * 2 == skin.getWidth();
            int sw = skin.getWidth();
            int sh = skin.getHeight();
            for (int y = 0; y < 64 * scale; y++) {
                for (int x = 0; x < 64 * scale; x++) {
                    int sx = x * sw / (64 * scale);
                    // Old skins are sampled over twice their height, so rows past the original go
                    // through remapPixel. At scale 1, y = 40 gives sy = 40.
                    int sy = y * (oldLayout ? sh * 2 : sh) / (64 * scale);
                    preview.setPixel(x, y, oldLayout ? remapPixel(skin, sx, sy, sw / 64)
                            : skin.getPixel(sx, sy));
                }
            }
            if (cape != null) {
                int cw = cape.getWidth();
                int ch = cape.getHeight();
                for (int y = 0; y < 32 * scale; y++) {
                    for (int x = 0; x < 64 * scale; x++) {
                        // The cape fills the right half, top 32 * scale rows.
                        preview.setPixel(64 * scale + x, y, cape.getPixel(
                                x * cw / (64 * scale),
                                Math.min(ch - 1, y * cw / 2 / (32 * scale))));
                    }
                }
            }
            Minecraft.getInstance().getTextureManager().register(PREVIEW_ID,
                    new DynamicTexture(() -> "Amethyst preview", preview));
            rendered = true;
            return PREVIEW_ID;
        } finally {
            skin.close();
            if (cape != null) {
                cape.close();
            }
        }
    }

    /**
     * Reads a 64x64-layout pixel from an old 64x32 skin: the lower left leg and
     * left arm are copied from the right ones, the rest of the lower half is empty.
     */
    private static int remapPixel(NativeImage old, int x, int y, int s) {
        if (y < 32 * s) {
            return old.getPixel(x, y);
        }
        int u = x / s;
        int v = y / s;
        // The left leg (u 16..31, v 48..63) is read from u - 16, v - 32, the right leg area.
        if (v >= 48 && u >= 16 && u < 32) {
            return old.getPixel((u - 16) * s + x % s, (v - 32) * s + y % s);
        }
        // The left arm (u 32..47) is read from u + 8, v - 32, the right arm area.
        if (v >= 48 && u >= 32 && u < 48) {
            return old.getPixel((u + 8) * s + x % s, (v - 32) * s + y % s);
        }
        // Everything else in the lower half is transparent.
        return 0;
    }
}

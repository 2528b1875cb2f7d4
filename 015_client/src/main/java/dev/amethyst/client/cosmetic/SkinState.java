/*
 * Holds the local skin id and arm variant set by CosmeticSync, plus a preview id that getPreview
 * reports for 250 ms after each setPreview.
 */
package dev.amethyst.client.cosmetic;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;

/**
 * Current local skin and the short-lived screen preview.
 */
public final class SkinState {
    private static Identifier skin;
    private static Boolean slim; // null when no variant is set
    private static Identifier preview;
    private static long previewUntil;
    private static int slot;

    private SkinState() {}

    public static Identifier getSkin() {
        return skin;
    }

    public static Boolean getSlim() {
        return slim;
    }

    public static Identifier getPreview() {
        return preview != null && System.currentTimeMillis() < previewUntil ? preview : null;
    }

    public static void setSkin(Identifier source, Boolean variant) {
        skin = source;
        slim = variant;
    }

    public static void setSlim(Boolean variant) {
        slim = variant;
    }

    public static Identifier loadSkin(String path) {
        try {
            byte[] data = Files.readAllBytes(Path.of(path));
            SkinParser.Info info = SkinParser.parse(data);
            // Only 64x64 images are accepted; any other size, or any read or parse error, gives
            // null.
            if (info.width() != 64 || info.height() != 64) {
                return null;
            }
            // Alternates the ids myskin0 and myskin1 so a new skin does not overwrite the texture
            // in use.
            return CapeCache.registerPreview("myskin" + (slot++ & 1), data);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void setPreview(Identifier source) {
        preview = source;
        previewUntil = System.currentTimeMillis() + 250;
    }
}

package dev.amethyst.client.cape;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2960;

/**
 * The local skin texture and its model (slim arms or not), plus a short-lived preview
 * texture for a skin picked from disk (see [getPreviewTexture]).
 */
public final class SkinManager {
    private static class_2960 skinTexture;
    private static Boolean slimModel;
    private static class_2960 previewTexture;
    private static long previewUntil;
    /** Alternates per picked file so picking the same file again still swaps. */
    private static int variantCounter;

    private SkinManager() {}

    /** The skin the player is wearing as known locally. */
    public static class_2960 getSkinTexture() { return skinTexture; }

    /** Whether the local model is slim, null when not known. */
    public static Boolean getSlimModel() { return slimModel; }

    /** A just-picked skin, returned for 250 ms after it is set, else null. */
    public static class_2960 getPreviewTexture() {
        return previewTexture != null && System.currentTimeMillis() < previewUntil ? previewTexture : null;
    }

    public static void setSkin(class_2960 skin, Boolean slim) {
        skinTexture = skin;
        slimModel = slim;
    }

    public static void setSlimModel(Boolean slim) { slimModel = slim; }

    /**
     * Reads a skin file and uploads it as a preview texture. Null unless the image
     * decodes as exactly 64x64.
     */
    public static class_2960 loadSkinFile(String path) {
        try {
            byte[] bytes = Files.readAllBytes(Path.of(path));
            // For a PNG only the header size is read; a GIF's height is its whole stacked sheet,
            // so an animated 64x64 GIF is rejected.
            var decoded = CapeImageLoader.decode(bytes);
            if (decoded.height() != 64 || decoded.width() != 64) return null;
            // The name alternates between myskin0 and myskin1, and the file's own bytes are
            // registered.
            return dev.amethyst.client.cape.CapeCache.registerPreview("myskin" + (variantCounter++ & 1), bytes);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setPreviewTexture(class_2960 texture) {
        previewTexture = texture;
        // The preview lasts 250 ms from this call unless it is set again.
        previewUntil = System.currentTimeMillis() + 250;
    }
}

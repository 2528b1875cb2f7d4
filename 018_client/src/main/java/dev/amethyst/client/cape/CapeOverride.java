package dev.amethyst.client.cape;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;

/**
 * Your own appearance: skin, slim flag and a short-lived preview cape.
 */
public final class CapeOverride {
    private CapeOverride() {
    }

    private static Identifier skin;
    /**
     * Null means no slim override is set.
     */
    private static Boolean slim;
    private static Identifier previewCape;
    private static long previewUntil;
    private static int loadCount;

    /**
     * Gets the current skin override, if any.
     */
    public static Identifier getSkin() {
        return skin;
    }

    /**
     * Gets the slim flag, if any.
     */
    public static Boolean getSlim() {
        return slim;
    }

    /**
     * Gets the active preview cape, if it is still fresh.
     */
    public static Identifier getPreviewCape() {
        // Expires 250 ms after the last setPreviewCape, so a caller must keep setting it to keep
        // it shown.
        return previewCape == null || System.currentTimeMillis() >= previewUntil
                ? null : previewCape;
    }

    /**
     * Overrides the displayed skin and slim flag.
     */
    public static void setSkin(Identifier identifier, Boolean isSlim) {
        skin = identifier;
        slim = isSlim;
    }

    /**
     * Sets only the slim flag.
     */
    public static void setSlim(Boolean isSlim) {
        slim = isSlim;
    }

    /**
     * Loads a 64x64 skin image and registers it as a preview texture.
     *
     * @param path                         image file path
     * @return                             loaded skin texture ID, or null when failed
     */
    public static Identifier loadSkin(String path) {
        try {
            byte[] data = Files.readAllBytes(Path.of(path));
            var parts = ImageHeader.read(data);
            // Only 64x64 is accepted, so old 64x32 skins return null here.
            if (parts.width() != 64 || parts.height() != 64) {
                return null;
            }
            // The id alternates between myskin0 and myskin1, so a new skin does not reuse the id
            // of the one just loaded.
            return CapeLoader.registerPreview("myskin" + (loadCount++ & 1), data);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sets a preview cape that stays active for 250 ms.
     */
    public static void setPreviewCape(Identifier identifier) {
        previewCape = identifier;
        previewUntil = System.currentTimeMillis() + 250L;
    }
}

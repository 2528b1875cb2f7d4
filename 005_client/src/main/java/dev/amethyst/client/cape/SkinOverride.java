package dev.amethyst.client.cape;

import net.minecraft.class_2960;

/**
 * Local override for the player's skin and model flag, plus a short-lived
 * preview skin.
 */
public final class SkinOverride {
    private static class_2960 skin;
    /**
     * Boxed so that null can mean no model override.
     */
    private static Boolean slim;

    /**
     * Registers a 64x64 skin file as a preview texture. Returns null if the
     * file cannot be read or has other dimensions.
     */
    public static net.minecraft.class_2960 loadSkinFile(String path) {
        try {
            byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(path));
            ImageHeader.SkinDimensions dims = ImageHeader.read(png);
            if (dims.width() != 64 || dims.height() != 64) {
                return null;
            }
            // Names alternate between "myskin0" and "myskin1", so each upload gets a different ID
            // from the one before it.
            return CapeTextureCache.registerPreview("myskin" + ((uploadCount++) & 1), png);
        } catch (Exception e) {
            return null;
        }
    }

    private static int uploadCount;

    private static class_2960 previewSkin;

    /**
     * The skin last passed to {@link #setPreviewSkin}, or null once 250 ms
     * have passed since then.
     */
    public static net.minecraft.class_2960 getPreviewSkin() {
        // The preview lapses unless setPreviewSkin is called again within 250 ms, so a caller must
        // keep refreshing it to keep it shown.
        return previewSkin != null && System.currentTimeMillis() < previewExpiry ? previewSkin : null;
    }

    private static long previewExpiry;

    private SkinOverride() {
    }

    /** The overriding skin texture ID, or null when not overridden. */
    public static net.minecraft.class_2960 getSkin() {
        return skin;
    }

    /** The overriding model flag: true for slim, false for classic,
     *  null when not set. */
    public static Boolean getSlim() {
        return slim;
    }

    /**
     * Passing null for both clears the override.
     */
    public static void setSkin(net.minecraft.class_2960 newSkin, Boolean newSlim) {
        skin = newSkin;
        slim = newSlim;
    }

    /** Switches only the classic/slim model flag keeping the current skin
     *  texture. */
    public static void setSlim(Boolean newSlim) {
        slim = newSlim;
    }

    public static void setPreviewSkin(net.minecraft.class_2960 skinId) {
        previewSkin = skinId;
        previewExpiry = System.currentTimeMillis() + 250;
    }

}

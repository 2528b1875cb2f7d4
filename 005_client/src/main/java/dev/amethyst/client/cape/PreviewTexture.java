package dev.amethyst.client.cape;

import dev.amethyst.client.ui.ScreenManager;

/**
 * Composites a skin and its cape into one preview texture at a single fixed
 * identifier ({@link #LOOK_TEXTURE}). The texture is rebuilt only when the
 * skin or cape changes.
 */
public final class PreviewTexture {

    /** Stable identity reused for every look preview. */
    private static final net.minecraft.class_2960 LOOK_TEXTURE =
            net.minecraft.class_2960.method_60655("amethyst", "preview/look");

    /** Skin and cape of the last build request. */
    private static String lastKey;
    private static boolean lookReady;

    private PreviewTexture() {
    }

    /**
     * Draws the skin into the left square of the atlas and the cape into
     * the top of the right half. Returns null while the skin image is not
     * available, or when the last build for the same skin and cape failed.
     */
    public static net.minecraft.class_2960 buildLookTexture(SkinProfile profile) {
        // A missing cape hash becomes the text "null", so a cape-less profile still gets its own
        // key.
        String key = profile.skinHash() + "|" + profile.capeHash();
        if (key.equals(lastKey)) {
            // For the same skin and cape, the last outcome is reused, including a failed build,
            // without loading the images.
            return lookReady ? LOOK_TEXTURE : null;
        }
        lastKey = key;
        lookReady = false;
        net.minecraft.class_1011 skinImage = ScreenManager.getImage(profile.skinHash());
        if (skinImage == null) {
            lastKey = null; // let a later call retry
            return null;
        }
        net.minecraft.class_1011 capeImage =
                profile.capeHash() == null ? null : ScreenManager.getImage(profile.capeHash());
        try {
            // Composite atlas: skin in the left 64x64 square, cape in the
            // top 64x32 of the right half, both at the larger image scale.
            int s = Math.max(1, Math.max(skinImage.method_4307() / 64,
                    capeImage == null ? 1 : Math.min(4, capeImage.method_4307() / 64)));
            net.minecraft.class_1011 atlas = new net.minecraft.class_1011(64 * s * 2, 64 * s, true);
            // Width twice the height marks a 64x32-style skin, not the slim model; sampleSkin
            // builds its lower half.
            boolean slim2 = skinImage.method_4323() * 2 == skinImage.method_4307();
            int kw = skinImage.method_4307();
            int kh = skinImage.method_4323();
            for (int y = 0; y < 64 * s; y++) {
                for (int x = 0; x < 64 * s; x++) {
                    int sx = x * kw / (64 * s);
                    // For such a skin the y range is doubled, so sy reaches rows below the source
                    // image, which sampleSkin fills from the top half.
                    int sy = y * (slim2 ? kh * 2 : kh) / (64 * s);
                    atlas.method_61941(x, y, slim2 ? sampleSkin(skinImage, sx, sy, kw / 64)
                            : skinImage.method_61940(sx, sy));
                }
            }
            if (capeImage != null) {
                int cw = capeImage.method_4307();
                int ch = capeImage.method_4323();
                for (int y = 0; y < 32 * s; y++) {
                    for (int x = 0; x < 64 * s; x++) {
                        atlas.method_61941(64 * s + x, y, capeImage.method_61940(x * cw / (64 * s),
                                Math.min(ch - 1, y * cw / 2 / (32 * s))));
                    }
                }
            }
            net.minecraft.class_310.method_1551().method_1531()
                    .method_4616(LOOK_TEXTURE, new net.minecraft.class_1043(atlas));
            // Set only after registration, so an exception leaves this key cached as failed.
            lookReady = true;
            if (capeImage == null && profile.capeHash() != null) {
                lastKey = null; // rebuild once the cape image is loaded
            }
            return LOOK_TEXTURE;
        } finally {
            skinImage.close();
            if (capeImage != null) {
                capeImage.close();
            }
        }
    }

    /** Reads a pixel of the 64x64 skin layout from a 64x32 skin: the top
     *  half is copied as is, the lower left leg and arm are taken from the
     *  right leg and arm, and everything else stays transparent. */
    private static int sampleSkin(net.minecraft.class_1011 src, int x, int y, int s) {
        if (y < 32 * s) {
            return src.method_61940(x, y);
        }
        int cx = x / s; // coordinates in 64x64 layout units
        int cy = y / s;
        if (cy >= 48 && cx >= 16 && cx < 32) { // left leg from the right leg
            return src.method_61940((cx - 16) * s + x % s, (cy - 32) * s + y % s);
        }
        if (cy >= 48 && cx >= 32 && cx < 48) { // left arm from the right arm
            return src.method_61940((cx + 8) * s + x % s, (cy - 32) * s + y % s);
        }
        return 0; // transparent
    }

}

package dev.amethyst.client.hud;

/**
 * Global alpha applied to HUD colors. Defaults to 1.0f (opaque).
 */
public final class Opacity {
    private static float alpha = 1.0f;

    private Opacity() {}

    /** Clamped to [0..1]. */
    public static void setAlpha(float a) {
        alpha = Math.max(0f, Math.min(1f, a));
    }

    public static void resetAlpha() {
        alpha = 1.0f;
    }

    /** Returns ARGB color with alpha modulated by the current alpha. */
    public static int applyAlpha(int argb) {
        // Full opacity returns the color as it was, without rounding.
        if (alpha >= 1.0f) return argb;
        int origA = (argb >>> 24) & 0xFF;
        // Source alpha 0xFF at 0.5 gives 128, since 127.5 rounds up; the RGB bits are kept.
        int newA = Math.round(origA * alpha);
        return (newA << 24) | (argb & 0xFFFFFF);
    }
}

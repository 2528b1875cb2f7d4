package dev.amethyst.client.layout;

/** HUD opacity applied to colors while it is set. */
public final class Opacity {

    private static float opacity = 1.0f;

    private Opacity() {}

    /** Sets the opacity, clamped to 0..1. */
    public static void setOpacity(float value) {
        opacity = Math.max(0.0f, Math.min(1.0f, value));
    }

    public static void resetOpacity() {
        opacity = 1.0f;
    }

    /** Scales a color's alpha channel by the current HUD opacity. */
    public static int applyOpacity(int color) {
        // At full opacity the color is returned untouched.
        if (opacity >= 1.0f) {
            return color;
        }
        // Alpha 255 at opacity 0.5 becomes 128, since Math.round(127.5) rounds up.
        int alpha = Math.round((color >>> 24) * opacity);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}

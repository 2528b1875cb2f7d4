package dev.amethyst.client.font;

import dev.amethyst.client.render.DrawContext;

/**
 * Convenience helpers built on the minimal {@link DrawContext}.
 */
public final class DrawHelper {

    private DrawHelper() {}

    /** Fast square-corner fill. */
    public static void fillRect(DrawContext ctx, int x, int y, int w, int h, int color) {
        // Converts width and height into the corner coordinates that DrawContext.fillRect takes.
        ctx.fillRect(x, y, x + w, y + h, color);
    }

    /** 1px outline. */
    public static void drawOutline(DrawContext ctx, int x, int y, int w, int h, int color) {
        // The top and bottom rows span the full width. The side columns cover only y+1..y+h-1, so
        // corner pixels are painted once, which matters for translucent colors.
        ctx.fillRect(x, y, x + w, y + 1, color);
        ctx.fillRect(x, y + h - 1, x + w, y + h, color);
        ctx.fillRect(x, y + 1, x + 1, y + h - 1, color);
        ctx.fillRect(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Rounded fill, skipped when the size is not positive. */
    public static void fillRectFloat(DrawContext ctx, int x, int y, int w, int h, float radius, int color) {
        if (w > 0 && h > 0) ctx.fillRoundRect(x, y, w, h, radius, color);
    }

    /** Rounded fill on an explicit {@code layer}, skipped when the size is not positive. */
    public static void fillRectFloatLayered(DrawContext ctx, int x, int y, int w, int h, float radius, int color, int layer) {
        if (w > 0 && h > 0) ctx.fillRoundRectLayered(x, y, w, h, radius, color, layer);
    }

    /** Multiply a color's alpha by {@code scale} (0..1), leaving RGB intact. */
    public static int withAlphaScale(int color, double scale) {
        // scale is clamped to [0, 1]. Example: alpha 0x80 (128) with scale 0.5 gives 64.
        int alpha = (int) Math.round(((color >>> 24) & 0xFF) * Math.max(0.0, Math.min(1.0, scale)));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Linearly interpolate two ARGB colors. */
    public static int lerpColor(int from, int to, double t) {
        int fromR = (from >> 16) & 0xFF;
        int fromG = (from >> 8) & 0xFF;
        int fromB = from & 0xFF;
        int fromA = from >>> 24;

        // The cast truncates toward zero. Example: alpha 0 to 255 at t = 0.5 gives 127. t = 0
        // returns from and t = 1 returns to.
        int alpha = (int) (fromA + ((to >>> 24) - fromA) * t);
        int red = (int) (fromR + (((to >> 16) & 0xFF) - fromR) * t);
        int green = (int) (fromG + (((to >> 8) & 0xFF) - fromG) * t);
        int blue = (int) (fromB + ((to & 0xFF) - fromB) * t);

        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}

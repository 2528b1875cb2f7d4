package dev.amethyst.client.render;

import dev.amethyst.client.font.DrawHelper;

/**
 * The static drawing helpers of font.DrawHelper under the names the HUD and the screens call.
 * Rectangles take x, y, width and height; an 8-argument rounded rectangle takes the fill colour
 * and then the border colour.
 */
public class Draw {

    protected Draw() {}

    /** Scales the colour's alpha by factor (0..1). */
    public static int withAlpha(int color, double factor) {
        return DrawHelper.withAlphaScale(color, factor);
    }

    public static int fade(int color, double factor) {
        return DrawHelper.withAlphaScale(color, factor);
    }

    /** Mixes from into to by t (0..1). */
    public static int lerpColor(int from, int to, double t) {
        return DrawHelper.lerpColor(from, to, t);
    }

    public static int blend(int from, int to, double t) {
        return DrawHelper.lerpColor(from, to, t);
    }

    public static void rect(DrawContext ctx, int x, int y, int w, int h, int color) {
        DrawHelper.fillRect(ctx, x, y, w, h, color);
    }

    public static void fillRect(DrawContext ctx, int x, int y, int w, int h, int color) {
        DrawHelper.fillRect(ctx, x, y, w, h, color);
    }

    /** The square an item would sit in, shown in the editor when there is no item. */
    public static void drawSlotPlaceholder(DrawContext ctx, int x, int y, int w, int h, int color) {
        DrawHelper.fillRect(ctx, x, y, w, h, color);
    }

    /** A 1 px outline inside the rectangle. */
    public static void outline(DrawContext ctx, int x, int y, int w, int h, int color) {
        DrawHelper.drawOutline(ctx, x, y, w, h, color);
    }

    public static void drawOutline(DrawContext ctx, int x, int y, int w, int h, int color) {
        DrawHelper.drawOutline(ctx, x, y, w, h, color);
    }

    public static void roundedRect(DrawContext ctx, int x, int y, int w, int h, float radius, int color) {
        DrawHelper.fillRectFloat(ctx, x, y, w, h, radius, color);
    }

    public static void roundRect(DrawContext ctx, int x, int y, int w, int h, float radius, int color) {
        DrawHelper.fillRectFloat(ctx, x, y, w, h, radius, color);
    }

    public static void fillRounded(DrawContext ctx, int x, int y, int w, int h, float radius, int color) {
        DrawHelper.fillRectFloat(ctx, x, y, w, h, radius, color);
    }

    public static void roundedRect(DrawContext ctx, int x, int y, int w, int h, float radius, int color, int border) {
        DrawHelper.fillRectFloatLayered(ctx, x, y, w, h, radius, color, border);
    }

    public static void roundRect(DrawContext ctx, int x, int y, int w, int h, float radius, int color, int border) {
        DrawHelper.fillRectFloatLayered(ctx, x, y, w, h, radius, color, border);
    }

    public static void borderedRoundedRect(DrawContext ctx, int x, int y, int w, int h, float radius, int color, int border) {
        DrawHelper.fillRectFloatLayered(ctx, x, y, w, h, radius, color, border);
    }

    public static void roundedRectOutlined(DrawContext ctx, int x, int y, int w, int h, float radius, int color, int border) {
        DrawHelper.fillRectFloatLayered(ctx, x, y, w, h, radius, color, border);
    }

    public static void roundedRectBordered(DrawContext ctx, int x, int y, int w, int h, float radius, int color, int border) {
        DrawHelper.fillRectFloatLayered(ctx, x, y, w, h, radius, color, border);
    }

    public static void roundedBox(DrawContext ctx, int x, int y, int w, int h, float radius, int color, int border) {
        DrawHelper.fillRectFloatLayered(ctx, x, y, w, h, radius, color, border);
    }

    public static void fillRoundedOutlined(DrawContext ctx, int x, int y, int w, int h, float radius, int color, int border) {
        DrawHelper.fillRectFloatLayered(ctx, x, y, w, h, radius, color, border);
    }
}

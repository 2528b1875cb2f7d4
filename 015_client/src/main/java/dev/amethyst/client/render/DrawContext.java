package dev.amethyst.client.render;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

/**
 * The per-frame draw surface handed to HUD elements, screens and overlays. The game's context is
 * wrapped by helper.DrawContextWrapper, and render.Canvas draws through one at a larger scale.
 *
 * <p>The abstract members are the primitives; their names come from the font package's surface,
 * which Canvas forwards one by one, and several of them do not say what they draw, so each
 * javadoc does. Every other member is a default alias for exactly one primitive, under the name
 * its callers use. Two fonts are in play: the game's font (drawString, textWidth(String)) and the
 * menu font (drawText, textWidth(String, boolean)); their widths differ, so draw and measure with
 * the same one.
 */
public interface DrawContext {

    /* Primitives */

    /** Screen width in GUI units. */
    int getWidth();

    /** Screen height in GUI units. */
    int getHeight();

    /** The window's GUI scale: real pixels per GUI unit, before any pose scale. */
    double getScale();

    /** Fills the rectangle with corners (x1, y1) and (x2, y2), square corners. */
    void fillRect(int x1, int y1, int x2, int y2, int color);

    /** Fills a rounded rectangle at (x, y) with the given width and height. */
    void fillRoundRect(float x, float y, float width, float height, float radius, int color);

    /** A rounded rectangle filled with color inside a one-pixel border of borderColor. */
    void fillRoundRectLayered(float x, float y, float width, float height, float radius, int color, int borderColor);

    /** Submits the queued rectangles and glyphs. */
    void flush();

    /**
     * Draws text in the menu font; semibold picks the heavier weight. Returns the x just past
     * the text.
     */
    int drawText(String text, int x, int y, int color, boolean semibold);

    /** Width of text in the game's font. */
    int textWidth(String text);

    /** Line height of the game's font. */
    int getLineHeight();

    /** Draws text in the game's font, with the game's drop shadow when shadow is set. */
    void drawTextShadow(String text, int x, int y, int color, boolean shadow);

    /** Width of text in the menu font, in GUI units at the current scale. */
    int wrappedTextHeight(String text, boolean semibold);

    /** Draws an item with its count and durability bar. */
    void drawItem(class_1799 stack, int x, int y);

    /** Draws a status effect's sprite (a class_1293) at size x size; anything else is ignored. */
    void drawObject(Object effect, int x, int y, int size);

    /** Draws a player's face from their skin (a class_8685) at size x size; anything else is ignored. */
    void drawObjectShadow(Object skin, int x, int y, int size);

    /**
     * Draws a region of a texture: u, v, regionWidth and regionHeight in texels of a texture
     * textureWidth x textureHeight in size, stretched over width x height at (x, y).
     */
    void drawTextRotated(String texture, int x, int y, int width, int height, float u, float v,
                         int regionWidth, int regionHeight, int textureWidth, int textureHeight);

    /** Draws a GUI sprite (an atlas id such as "amethyst:icon/grid"), tinted. */
    void drawTextClipped(String sprite, int x, int y, int width, int height, int tint);

    /**
     * Draws a living entity inside the window (x1, y1)-(x2, y2) at the given scale, turned by
     * yaw and pitch in degrees; anything else is ignored.
     */
    void drawEntity(Object entity, int x1, int y1, int x2, int y2, float scale, float yaw, float pitch);

    /**
     * Draws the player model (slim arms or not) with its skin texture inside (x1, y1)-(x2, y2),
     * turned by xRotation and yRotation, with the cape part shown when capeVisible is set. The cape
     * keeps a fixed tilt; seconds, the caller's clock, does not move it.
     */
    void drawTexture(class_2960 texture, boolean slim, boolean capeVisible, int x1, int y1, int x2, int y2,
                     float xRotation, float yRotation, float seconds);

    /** Draws the icon sprite amethyst:icon/&lt;name&gt; at size x size, tinted. */
    void drawTextBox(String name, int x, int y, int size, int tint);

    /** Draws a whole texture (a path such as "amethyst:textures/x.png") at size x size. */
    void drawTextLine(String texture, int x, int y, int size);

    /** Saves the pose; each needs a popPose. */
    void pushPose();

    void popPose();

    void translate(float dx, float dy);

    void scale(float s);

    /** Rotates later drawing by angle degrees. */
    void rotate(float angle);

    /** Clips later drawing to (x1, y1)-(x2, y2) until the matching resetScissor. */
    void setScissor(int x1, int y1, int x2, int y2);

    void resetScissor();

    /* Aliases */

    default int width() { return getWidth(); }

    default int height() { return getHeight(); }

    default int getScaledWidth() { return getWidth(); }

    default int getScaledHeight() { return getHeight(); }

    default int scaledWidth() { return getWidth(); }

    default int scaledHeight() { return getHeight(); }

    default int getScreenWidth() { return getWidth(); }

    default int getScreenHeight() { return getHeight(); }

    /** Corners, as fillRect. */
    default void fill(int x1, int y1, int x2, int y2, int color) { fillRect(x1, y1, x2, y2, color); }

    /** Width and height, as fillRoundRect. */
    default void fillRounded(float x, float y, float width, float height, float radius, int color) {
        fillRoundRect(x, y, width, height, radius, color);
    }

    default void push() { pushPose(); }

    default void pop() { popPose(); }

    default void pushMatrix() { pushPose(); }

    default void popMatrix() { popPose(); }

    default void enableScissor(int x1, int y1, int x2, int y2) { setScissor(x1, y1, x2, y2); }

    default void disableScissor() { resetScissor(); }

    default void pushScissor(int x1, int y1, int x2, int y2) { setScissor(x1, y1, x2, y2); }

    default void popScissor() { resetScissor(); }

    default void clip(int x1, int y1, int x2, int y2) { setScissor(x1, y1, x2, y2); }

    default void resetClip() { resetScissor(); }

    /** The game's font. */
    default void drawString(String text, int x, int y, int color, boolean shadow) {
        drawTextShadow(text, x, y, color, shadow);
    }

    /** The game's font. */
    default void drawGuiText(String text, int x, int y, int color, boolean shadow) {
        drawTextShadow(text, x, y, color, shadow);
    }

    /** The menu font. */
    default void drawTextPlain(String text, int x, int y, int color, boolean semibold) {
        drawText(text, x, y, color, semibold);
    }

    /** An icon, as drawTextBox: drawText(name, x, y, size, tint). */
    default void drawText(String name, int x, int y, int size, int tint) { drawTextBox(name, x, y, size, tint); }

    default int guiTextWidth(String text) { return textWidth(text); }

    default int measureWidth(String text) { return textWidth(text); }

    default int getTextWidth(String text) { return textWidth(text); }

    default int fontHeight() { return getLineHeight(); }

    /** The menu font. */
    default int textWidth(String text, boolean semibold) { return wrappedTextHeight(text, semibold); }

    /** The menu font. */
    default int measureText(String text, boolean semibold) { return wrappedTextHeight(text, semibold); }

    /** A key for caches of menu-font measures: widths change with the scale. */
    default double fontKey() { return getScale(); }

    /** A status effect sprite, as drawObject. */
    default void drawItem(Object effect, int x, int y, int size) { drawObject(effect, x, y, size); }

    default void drawPlayerFace(Object skin, int x, int y, int size) { drawObjectShadow(skin, x, y, size); }

    default void drawSkin(Object skin, int x, int y, int size) { drawObjectShadow(skin, x, y, size); }

    default void drawSprite(String sprite, int x, int y, int width, int height, int tint) {
        drawTextClipped(sprite, x, y, width, height, tint);
    }

    /** A whole texture, as drawTextLine. */
    default void drawTexture(String texture, int x, int y, int size) { drawTextLine(texture, x, y, size); }

    /** A whole texture, as drawTextLine. */
    default void drawImage(String texture, int x, int y, int size) { drawTextLine(texture, x, y, size); }

    /** An icon by name, as drawTextBox. */
    default void drawTexture(String name, int x, int y, int size, int tint) { drawTextBox(name, x, y, size, tint); }

    /** An icon by name, as drawTextBox. */
    default void drawIcon(String name, int x, int y, int size, int tint) { drawTextBox(name, x, y, size, tint); }

    /** A texture region, as drawTextRotated. */
    default void drawTexture(String texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawTextRotated(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight);
    }

    /** The player model, as drawTexture(class_2960, ...). */
    default void drawPlayerPreview(class_2960 texture, boolean slim, boolean capeVisible, int x1, int y1, int x2, int y2,
                                   float xRotation, float yRotation, float seconds) {
        drawTexture(texture, slim, capeVisible, x1, y1, x2, y2, xRotation, yRotation, seconds);
    }

    /** Ends the frame's drawing: submits what is queued. */
    default void finish() { flush(); }
}

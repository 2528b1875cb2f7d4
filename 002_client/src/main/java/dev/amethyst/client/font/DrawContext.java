package dev.amethyst.client.font;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

/**
 * The set of 2D drawing operations the font renderer and GUI code need.
 */
public interface DrawContext {

    /** Screen width and height in GUI units. */
    int getWidth();
    /**
     * Multiplying these by getScale() gives real pixels, which is how ScaledDrawContext.scaleFor
     * measures the screen.
     */
    int getHeight();

    /** GUI scale factor. */
    double getScale();

    /** Fill an axis-aligned rectangle (square corners). */
    void fillRect(int x1, int y1, int x2, int y2, int color);

    /** Fill a rounded rectangle with float bounds and corner radius. */
    void fillRoundRect(float x1, float y1, float x2, float y2, float radius, int color);

    /** Fill a rounded rectangle on an explicit {@code layer}. */
    void fillRoundRectLayered(float x1, float y1, float x2, float y2, float radius, int color, int layer);

    /** Submit any batched geometry/text. */
    void flush();

    /** Draw text. */
    int drawText(String text, int x, int y, int color, boolean shadow);

    /** Pixel width of {@code text} in the current font. */
    int textWidth(String text);

    /** Line height of the current font. */
    int getLineHeight();

    /**
     * Takes the same arguments as drawText but returns no width.
     */
    void drawTextShadow(String text, int x, int y, int color, boolean shadow);

    /** Height of a wrapped multi-line block. */
    int wrappedTextHeight(String text, boolean shadow);

    /** Draw an ItemStack icon at ({@code x}, {@code y}) in GUI units. */
    void drawItem(class_1799 stack, int x, int y);

    /** Draw an object icon. */
    void drawObject(Object object, int x, int y, int size);

    /** Draw an object icon shadow. */
    void drawObjectShadow(Object object, int x, int y, int size);

    /** Draw rotated text, clipped to {@code [clipX1,clipX2] x [clipY1,clipY2]}. */
    void drawTextRotated(String text, int x, int y, int textW, int lineH,
                                float angle, float offset,
                                int clipX1, int clipY1, int clipX2, int clipY2);

    void drawTextClipped(String text, int x, int y, int w, int h, int color);

    /** Draw an entity icon. */
    void drawEntity(Object entity, int x, int y, int size, int mouseX, int mouseY, float tick);

    /** Draw a texture. */
    void drawTexture(class_2960 texture, boolean flipX, boolean flipY, int x, int y, int w, int h, float u, float v, float a);

    void drawTextBox(String text, int x, int y, int w, int lineH);

    void drawTextLine(String text, int x, int y, int w);

    /**
     * Each pushPose needs a matching popPose. ScaledDrawContext.wrap pushes one that its restore
     * pops.
     */
    void pushPose();
    void popPose();
    void translate(float dx, float dy);
    /**
     * Uniform scale applied to later drawing until the enclosing popPose.
     */
    void scale(float s);
    void rotate(float angle);

    /** Clip subsequent drawing to the rect {@code [x1,y1]..[x2,y2]} (GUI units). */
    void setScissor(int x1, int y1, int x2, int y2);

    /** End a {@link #setScissor(int, int, int, int)}. */
    void resetScissor();
}

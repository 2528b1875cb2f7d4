/*
 * Declares the drawing surface the client's GUI code draws through: screen size and gui scale
 * queries, filled rectangles and arcs, text drawing and measuring, item, object, sprite and
 * texture drawing, a push/pop state with translate, scale and rotate, and scissor clipping.
 * ScaledGuiDrawer implements it by forwarding every call to another GuiDrawer.
 */
package dev.amethyst.client.font;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public interface GuiDrawer {
    int getScaledWidth();

    int getScaledHeight();

    /**
     * ScaledGuiDrawer.computeScale multiplies this by getScaledWidth and getScaledHeight to get
     * the window size in pixels before comparing it with 680x420.
     */
    double getGuiScale();

    void fillRect(int x, int y, int width, int height, int color);

    void fillArc(float centerX, float centerY, float radius, float startAngle, float endAngle, int color);

    void fillArcOutline(float centerX, float centerY, float radius, float startAngle, float endAngle, int color,
                        int lineWidth);

    void flush();

    int drawText(String text, int x, int y, int color, boolean shadow);

    int getTextWidth(String text);

    int getLineHeight();

    void drawTextShadow(String text, int x, int y, int color, boolean bold);

    int getWrappedTextHeight(String text, boolean shadow);

    void drawItem(ItemStack stack, int x, int y);

    void drawObject(Object value, int x, int y, int scale);

    void drawObjectOutline(Object value, int x, int y, int outlineWidth);

    void fillTextBox(String text, int x, int y, int width, int height);

    void drawTextLine(String text, int x, int y, int lineWidth);

    void drawSprite(String sprite, int x, int y, int width, int height, float blend, float alpha,
                    int originX, int originY, int offsetX, int offsetY);

    void drawTextGrid(String text, int x, int y, int cols, int rows, int overflowMode);

    /**
     * ScaledGuiDrawer.wrap calls this before its scale call, and reset later calls popState, so
     * the two calls come in pairs around scaled drawing.
     */
    void pushState();

    void popState();

    void translate(float x, float y);

    void scale(float factor);

    void rotate(float angle);

    void scissor(int x, int y, int width, int height);

    void clearScissor();

    void drawObjectScaled(Object obj, int x, int y, int w, int h, float scale, float u, float v);

    void drawTexture(Identifier texture, boolean filter, boolean blend, int x, int y, int width, int height,
                     float z, float r, float g);
}

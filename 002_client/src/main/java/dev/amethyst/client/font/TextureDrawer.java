package dev.amethyst.client.font;

import net.minecraft.class_2960;

/**
 * Raw-texture primitives: the GUI scale and a textured quad.
 */
public interface TextureDrawer {

    /** GUI scale factor. */
    float getGuiScale();

    float clampedWidth(float value, float fallback);

    float clampedHeight(float value, float fallback);

    /**
     * Draw a textured quad covering ({@code x0},{@code y0})..({@code x1},{@code y1}) in GUI units,
     * sampling UVs ({@code u0},{@code v0})..({@code u1},{@code v1}) with the given ARGB color.
     */
    void drawTextureQuad(class_2960 atlas,
                         float x0, float y0, float x1, float y1,
                         float u0, float v0, float u1, float v1,
                         int color);

    /**
     * Submits quads queued through drawTextureQuad, as DrawContext.flush does for its own
     * geometry.
     */
    void flush();
}

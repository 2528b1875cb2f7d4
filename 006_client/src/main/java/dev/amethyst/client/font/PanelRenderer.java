/*
 * Declares a panel contract: a progress value, offset and speed computations, a textured panel
 * draw and a flush.
 */
package dev.amethyst.client.font;

import net.minecraft.resources.Identifier;

public interface PanelRenderer {
    float getProgress();

    float computeOffset(float value, float width);

    float computeSpeed(float value, float height);

    void drawPanelTexture(Identifier texture, float x, float y, float width, float height, float u, float v,
                          float rotation, float scale, int color);

    void flushPanel();
}

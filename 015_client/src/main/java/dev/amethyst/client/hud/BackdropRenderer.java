/*
 * Single-method callback that gets a draw context and a Runnable named restOfScreen.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.render.DrawContext;

@FunctionalInterface
public interface BackdropRenderer {
    void render(DrawContext g, Runnable restOfScreen);
}

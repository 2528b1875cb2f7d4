package dev.amethyst.client.hud;

import dev.amethyst.client.render.RenderContext;

@FunctionalInterface
public interface BackdropRenderer {
    /**
     * Receives the rest of the screen's drawing as a Runnable.
     */
    void render(RenderContext g, Runnable restOfScreen);
}

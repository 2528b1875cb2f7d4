/*
 * Callback taking a screen, a draw context and the mouse position; HudRenderer.renderOverScreen
 * has this shape.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_437;

@FunctionalInterface
public interface ScreenRenderer {
    void render(class_437 screen, DrawContext g, int mouseX, int mouseY);
}

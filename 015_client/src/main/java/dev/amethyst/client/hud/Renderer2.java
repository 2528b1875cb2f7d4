package dev.amethyst.client.hud;

/**
 * A render pass painting onto a context.
 */
@FunctionalInterface
public interface Renderer2 {
    /**
     * One abstract method, so a lambda or method reference can stand in for a pass.
     */
    void render(dev.amethyst.client.render.DrawContext context, float seconds);
}

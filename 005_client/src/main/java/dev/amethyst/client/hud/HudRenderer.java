package dev.amethyst.client.hud;

import dev.amethyst.client.screen.ScreenManager;
import dev.amethyst.client.hud.elements.Overlay;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.visual.BackgroundRenderer;

/**
 * Draws every HUD module on top of the game.
 */
public final class HudRenderer {

    /** When set, the HUD is not drawn. */
    public static boolean hidden;

    /** Last value passed to {@link #render}. */
    public static float scale;

    private HudRenderer() {
    }

    /**
     * Renders the HUD. No-op while the HUD is hidden, the screen manager is
     * locked, or the Edit HUD screen is open.
     */
    public static void render(DrawContext ctx, float tickDelta) {
        // Stored on every call, even when the HUD is hidden.
        scale = tickDelta;
        // The Edit HUD screen draws its own copies of the modules, so skipping here avoids drawing
        // them twice.
        if (!hidden && !ScreenManager.isLocked() && !(ScreenManager.getCurrent() instanceof HudEditScreen)) {
            // Background and overlay are drawn first so modules appear on top.
            BackgroundRenderer.render(ctx);
            Overlay.render(ctx);
            for (Module module : ModuleRegistry.getActiveModules()) {
                if (module instanceof HudModule hud) {
                    renderModule(ctx, hud, false);
                }
            }
            return;
        }
    }

    /**
     * Draws a single module at its current placement. Scale is applied by a
     * pose translate + scale, so module code draws in unscaled local pixels.
     */
    static void renderModule(DrawContext ctx, HudModule module, boolean preview) {
        float scale = module.placement.scale;
        // This size must match the edit screen's ghost boxes, or dropped positions resolve
        // differently here.
        int width = Math.round(module.getWidth() * scale);
        int height = Math.round(module.getHeight() * scale);
        int x = module.placement.resolveX(ctx.getWidth(), width);
        int y = module.placement.resolveY(ctx.getHeight(), height);

        ctx.pushPose();
        ctx.translate(x, y);
        ctx.scale(scale);
        module.render(ctx, preview);
        ctx.popPose();
    }
}

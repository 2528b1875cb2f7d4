/*
 * Draws every active HUD element, positioning each one from its own bounds or its placement and
 * then scaling it. renderAll skips elements that draw over screens whenever a screen is open,
 * leaving them to renderOverScreen, which draws only those elements. Both methods stop while the
 * HUD is hidden or the HUD edit screen is open. renderElement is shared by both paths and brackets
 * each element in a push/pop pair.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.bench.FpsBench;
import dev.amethyst.client.feature.ItemLockModule;
import dev.amethyst.client.hud3.OverlayGuard;
import dev.amethyst.client.modules.ZoomModule;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.helper.DrawContextWrapper;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class HudRenderer {

    public static boolean hidden = false;
    public static float scale;

    private HudRenderer() {}

    public static void renderAll(DrawContext g, float tickDelta) {
        // The field receives the frame's tickDelta. The frame sample is taken before the hidden
        // checks, so frames are counted even when the HUD is hidden.
        scale = tickDelta;
        FpsBench.sampleFrame();
        if (hidden || ClientHooks.isHudHidden()) {
            return;
        }
        if (ClientHooks.getCurrentScreen() instanceof HudEditScreen) {
            return;
        }

        // These three overlays draw before the elements, so the elements paint on top of them.
        ZoomModule.renderScope(g);
        OverlayGuard.render(g);
        ItemLockModule.renderHud(g);

        boolean screenOpen = ClientHooks.getCurrentScreen() != null;
        for (Module module : ModuleRegistry.getActiveModules()) {
            if (module instanceof HudElement2 hud) {
                if (screenOpen && hud.drawsOverScreens()) {
                    continue;
                }
                renderElement(g, hud, false);
            }
        }
    }

    public static void renderOverScreen(class_437 screen, DrawContext g, int mouseX, int mouseY) {
        // Also returns when class_310.method_1551().field_1687 is null.
        if (hidden || ClientHooks.isHudHidden() || screen instanceof HudEditScreen
                || class_310.method_1551().field_1687 == null) {
            return;
        }
        for (Module module : ModuleRegistry.getActiveModules()) {
            if (module instanceof HudElement2 hud && hud.drawsOverScreens()) {
                renderElement(g, hud, false);
            }
        }
    }

    /**
     * The size is scaled and rounded first so that placement clamps the scaled box; for example,
     * width 45 at scale 1.5 gives 68. After the translate and scale, content draws in unscaled
     * local units.
     */
    static void renderElement(DrawContext g, HudElement2 element, boolean editing) {
        float s = element.placement.scale;
        int w = Math.round(element.getWidth() * s);
        int h = Math.round(element.getHeight() * s);
        int[] b = element.computeBounds(g.scaledWidth(), g.scaledHeight(), w, h);
        int x = b != null ? b[0] : element.placement.computeX(g.scaledWidth(), w);
        int y = b != null ? b[1] : element.placement.computeY(g.scaledHeight(), h);
        g.push();
        g.translate(x, y);
        g.scale(s);
        // The font flag is set only around renderContent and is reset to false afterwards.
        DrawContextWrapper.hudMenuFont = SettingsManager.hudUiFont;
        element.renderContent(g, editing);
        DrawContextWrapper.hudMenuFont = false;
        g.pop();
    }
}

/*
 * Lets the sidebar scoreboard be moved, resized, faded or hidden. It supplies a fixed-size
 * placeholder for layout and preview, and a static entry point that wraps the real sidebar
 * drawing. Its opacity setting is what it hands to the base class through `scaleSetting`.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.config.SettingTypes;
import dev.amethyst.client.hud.Anchor;

public final class ScoreboardModule extends ScalableOverlay {
    public static final ModuleInfo SCOREBOARD_INFO = new ModuleInfo("scoreboard", "Scoreboard",
            "Move, resize, fade or hide the sidebar scoreboard.",
            ModuleCategory.HUD, false, true);
    private static final String[] PREVIEW_NAMES = {"Steve", "Alex", "Enderman", "Villager"};
    private static final int PREVIEW_WIDTH = 72;
    /**
     * One 9-pixel row per preview name plus a 10-pixel title band: 4 × 9 + 10 = 46.
     */
    private static final int PREVIEW_HEIGHT = PREVIEW_NAMES.length * 9 + 10;

    private final SettingTypes.DoubleSetting opacitySetting = (SettingTypes.DoubleSetting) addComponent(
            new SettingTypes.DoubleSetting("opacity", "Opacity", 100.0, 0.0, 100.0, 5.0, "%"))
            .visibleIf(() -> !hideSetting.booleanValue());

    public ScoreboardModule() {
        super(SCOREBOARD_INFO, Anchor.RIGHT, false);
    }

    @Override
    protected SettingTypes.DoubleSetting scaleSetting() {
        // This override returns the opacity setting, not the size setting.
        return opacitySetting;
    }

    /**
     * Entry point for the real sidebar renderer, run through `renderScaled` under this module's
     * id.
     */
    public static void renderScaledAt(DrawContext drawContext, Runnable renderer) {
        renderScaled(SCOREBOARD_INFO.id(), drawContext, renderer);
    }

    @Override
    public int getWidth() {
        return PREVIEW_WIDTH;
    }

    @Override
    public int getHeight() {
        return PREVIEW_HEIGHT;
    }

    @Override
    protected void renderContent(DrawContext drawContext) {
        // The percentage scales a fixed alpha that is shifted into the top byte, leaving the
        // colour channels zero. At 50% the header gets (int) 51.0 = 51, which is 0x33000000, and
        // the list gets (int) 38.0 = 38.
        int backgroundAlpha = (int) (102.0 * this.opacitySetting.doubleValue() / 100.0) << 24;
        int listAlpha = (int) (76.0 * this.opacitySetting.doubleValue() / 100.0) << 24;
        drawContext.fill(0, 0, PREVIEW_WIDTH, 10, backgroundAlpha);
        drawContext.fill(0, 10, PREVIEW_WIDTH, PREVIEW_HEIGHT, listAlpha);
        String title = "Amethyst";
        drawContext.drawString(title, PREVIEW_WIDTH / 2 - drawContext.textWidth(title) / 2, 1, 0xFFFFFFFF, false);
        for (int index = 0; index < PREVIEW_NAMES.length; index++) {
            int y = 10 + index * 9;
            drawContext.drawString(PREVIEW_NAMES[index], 2, y, 0xFFFFFFFF, false);
            // The score is right-aligned with a 1-pixel margin from the preview's right edge.
            drawContext.drawString("0", PREVIEW_WIDTH - 1 - drawContext.textWidth("0"), y, 0xFFFF5555, false);
        }
    }
}

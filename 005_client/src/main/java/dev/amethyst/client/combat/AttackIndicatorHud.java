/*
 * Draws a 36×5 bar whose fill follows player.method_7261(0), read each frame from
 * class_310.method_1551().field_1724, over a rounded background. The two registered settings pick
 * the fill colour and whether a full bar is skipped outside preview.
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.config.Settings.BooleanSetting;
import dev.amethyst.client.config.Settings.ColorSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Bar showing the attack cooldown. */
public final class AttackIndicatorHud extends HudModule {
    public static final ModuleInfo INFO = new ModuleInfo("attack_indicator",
        "Attack indicator", "A bar that fills as your attack recharges.",
        Category.COMBAT, true, false);

    private final ColorSetting fillColor = registerSetting(new ColorSetting("fill_color",
        "Bar colour", 0xFF9A5CF0));
    private final BooleanSetting hideWhenFull = registerSetting(
        new BooleanSetting("hide_full", "Hide when charged", true));

    public AttackIndicatorHud() {
        super(INFO, Anchor.CENTER, 0, 12);
        registerSettings();
    }

    @Override
    public int getWidth() {
        return 36;
    }

    @Override
    public int getHeight() {
        return 5;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        class_746 player = class_310.method_1551().field_1724;
        // With no player, the bar shows a fixed 0.6, so the element still has something to draw.
        float progress = player == null ? 0.6f : player.method_7261(0);
        // Preview always draws, even when fully charged.
        if (!preview && hideWhenFull.getValue() && progress >= 1.0f) {
            return;
        }
        DrawUtil.fillRoundedRect(context, 0, 0, getWidth(), getHeight(), 2.0f,
            backgroundSetting.getValue() ? backgroundColor.getIntValue() : 0x66000000);
        // The fill sits inside a 1 px border, so it spans at most 34 px. For example, progress 0.6
        // gives round(20.4) = 20 px, and values above 1 are capped.
        int fill = Math.round((getWidth() - 2) * Math.min(1.0f, progress));
        // A fill that rounds to zero width is skipped. This happens for progress below about
        // 0.015.
        if (fill > 0) {
            DrawUtil.fillRoundedRect(context, 1, 1, fill, getHeight() - 2, 1.5f,
                fillColor.getIntValue());
        }
    }
}

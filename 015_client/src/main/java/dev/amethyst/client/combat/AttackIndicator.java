/*
 * Draws a fixed 36 by 5 rounded bar that fills as the local player's attack charges, reading the
 * charge from method_7261(0.0f) on every draw. A background rectangle goes down first, then a fill
 * inset by one pixel whose width scales with the charge, capped at full. With the hide setting on,
 * the bar disappears at full charge, but editor mode still draws it.
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_310;
import net.minecraft.class_746;

// Horizontal bar showing attack-cooldown progress.

/** Local player's attack-strength charge bar with optional "hide when full" mode. */
public final class AttackIndicator extends HudElement2 {
    public static final ModuleInfo descriptor = new ModuleInfo(
            "attack_indicator",                                    "Attack indicator",
            "A bar that fills as your attack recharges.",           ModuleCategory.PVP, true, false);

    private static final int WIDTH = 36;
    private static final int HEIGHT = 5;

    private final ColorSetting barColour =
            addComponent(new ColorSetting("fill_color", "Bar colour", 0xFF9A5CF0));
    private final BooleanSetting hideWhenCharged =
            addComponent(new BooleanSetting("hide_full", "Hide when charged", true));

    @Override public int getWidth() { return WIDTH; }
    @Override public int getHeight() { return HEIGHT; }

    public AttackIndicator() {
        super(descriptor, Anchor.CENTER, 0, 12);
        registerTextSettings();
    }

    @Override
    public void renderContent(DrawContext context, boolean editorMode) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // With no player, progress is fixed at 0.6, which gives a fill of round(34 * 0.6) = 20
        // pixels.
        float progress = player == null ? 0.6f : player.method_7261(0.0f);
        // Editor mode skips the hide rule, so the bar is drawn there even at full charge.
        if (!editorMode && hideWhenCharged.booleanValue() && progress >= 1.0f) return;
        // The configured background colour is used only when the background setting is on;
        // otherwise the bar gets a fixed translucent black.
        Draw.fillRounded(context, 0, 0, getWidth(), getHeight(), 2.0f,
                backgroundSetting.booleanValue() ? backgroundColor.intValue() : 0x66000000);
        // The fill spans the 34-pixel interior between 1-pixel margins, and charge above 1 is
        // clamped. A charge of 0.5 gives round(34 * 0.5) = 17, and 1.0 gives 34, which ends at x =
        // 35 inside the 36-wide bar.
        int fill = Math.round((getWidth() - 2) * Math.min(1.0f, progress));
        // A zero-width fill, as at the very start of a recharge, is not drawn.
        if (fill > 0) {
            Draw.fillRounded(context, 1, 1, fill, getHeight() - 2, 1.5f, barColour.intValue());
        }
    }
}

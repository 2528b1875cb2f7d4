package dev.amethyst.client.features.combat;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.font.DrawContext;
import dev.amethyst.client.font.DrawHelper;
import dev.amethyst.client.layout.Anchor;
import dev.amethyst.client.layout.HudElement;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * An attack charge bar: fills as your attack recharges and can hide once fully charged.
 *
 * <p>Drawn just below the crosshair by default.
 */
public final class AttackIndicator extends HudElement {

    public static final ModuleInfo INFO = new ModuleInfo("attack_indicator", "Attack indicator",
            "A bar that fills as your attack recharges.", Category.COMBAT, true, false);

    private final ColorSetting barColor = addSetting(
            new ColorSetting("fill_color", "Bar colour", 0xFF9A5CF0));
    private final BooleanSetting hideWhenFull = addSetting(
            new BooleanSetting("hide_full", "Hide when charged", true));

    /**
     * Constructor.
     */
    public AttackIndicator() {
        // Just under the crosshair.
        super(INFO, Anchor.CENTER, 0, 12);
    }

    /**
     * HUD element dimension.
     */
    @Override
    public int getWidth() {
        return 36;
    }

    /**
     * HUD element dimension.
     */
    @Override
    public int getHeight() {
        return 5;
    }

    /**
     * Renders the attack indicator.
     *
     * @param context The drawing context.
     * @param preview Whether the element is drawn as a preview.
     */
    @Override
    public void render(DrawContext context, boolean preview) {
        class_746 player = class_310.method_1551().field_1724;
        // Without a player there is no attack progress: show a bar mid-charge.
        float progress = player == null ? 0.6f : player.method_7261(0f);

        // In preview the bar is always drawn, even at full charge, so the element never vanishes
        // there.
        if (!preview && hideWhenFull.getValue() && progress >= 1f) {
            return;
        }

        // The track covers the whole 36 by 5 box. With the background setting off it falls back to
        // translucent black.
        DrawHelper.fillRectFloat(context, 0, 0, getWidth(), getHeight(), 2.0f,
                showBackground.getValue()
                        ? backgroundColor.getValue()
                        : 0x66000000);

        // The fill sits inside a 1 px border, 34 px wide at full charge. Example: progress 0.6
        // gives round(34 * 0.6) = 20 px. Values above 1 are clamped.
        int fill = Math.round((getWidth() - 2) * Math.min(1f, progress));
        // A zero width skips the draw, as right after an attack when progress is near 0.
        if (fill > 0) {
            DrawHelper.fillRectFloat(context, 1, 1, fill, getHeight() - 2, 1.5f,
                    barColor.getValue());
        }
    }
}

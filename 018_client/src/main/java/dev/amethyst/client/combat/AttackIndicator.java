/*
 * Draws the local player's attack-strength charge as a 36×5 bar placed with an offset of 12 from
 * the centre anchor, filling from the left as the charge grows. The bar's fill colour can be set,
 * and it can be hidden once the charge reaches full, but only in the live HUD and not in the
 * editor preview.
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * An attack-cooldown bar anchored under the crosshair: the vanilla
 * attack-strength charge (see {@link LocalPlayer#getAttackStrengthScale}) as a
 * bar that fills up as the weapon recharges. At full charge it can be hidden
 * (on by default).
 */
public final class AttackIndicator extends HudElement {

    public static final ModuleInfo INFO = new ModuleInfo("attack_indicator", "Attack indicator",
            "A bar that fills as your attack recharges.", ModuleCategory.COMBAT, true, false);

    private final ColorSetting fillColorSetting = register(
            new ColorSetting("fill_color", "Bar colour", 0xFF9A5CF0));
    private final BooleanSetting hideFullSetting = register(
            new BooleanSetting("hide_full", "Hide when charged", true));

    public AttackIndicator() {
        super(INFO, Anchor.CENTER, 0, 12);
        addBackgroundSettings();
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
    public void render(DrawContext ctx, boolean preview) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player loaded, the charge is taken as 0.6, so the bar still draws part-filled.
        float charge = player == null ? 0.6f : player.getAttackStrengthScale(0.0f);

        // Preview is exempt, so the editor always shows the bar even at full charge.
        if (!preview && hideFullSetting.getValue() && charge >= 1.0f) {
            return;
        }

        DrawUtil.roundedRect(ctx, 0, 0, getWidth(), getHeight(), 2.0f, showBackground.getValue()
                ? backgroundColor.getValue() : 0x66000000);
        // The inner track is 34 px wide (1 px inset on each side), and the charge is capped at 1.
        // A charge of 0.5 gives round(17.0)=17 px; 0.6 gives round(20.4)=20 px.
        int fill = Math.round((getWidth() - 2) * Math.min(1.0f, charge));
        // A charge that rounds to 0 px draws only the background.
        if (fill > 0) {
            DrawUtil.roundedRect(ctx, 1, 1, fill, getHeight() - 2, 1.5f,
                    fillColorSetting.getValue());
        }
    }
}

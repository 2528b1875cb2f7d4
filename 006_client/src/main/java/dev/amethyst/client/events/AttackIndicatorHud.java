/*
 * Draws a small horizontal bar that fills as the local player's attack recharges, anchored at the
 * screen centre 12 units down. Each frame render reads the charge from the player. The settings
 * pick the fill colour and whether a fully charged bar is hidden outside preview.
 */
package dev.amethyst.client.events;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColourSetting;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.hud.HudAnchor;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.font.RenderUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class AttackIndicatorHud extends HudElement {

    public static final FeatureInfo DESCRIPTOR = new FeatureInfo(
            "attack_indicator", "Attack indicator",
            "A bar that fills as your attack recharges.",
            Category.PVP, true, false);

    private final ColourSetting fillColor = addSetting(
            new ColourSetting("fill_color", "Bar colour", 0xFF9A5CF0));
    private final BooleanSetting hideWhenFull = addSetting(
            new BooleanSetting("hide_full", "Hide when charged", true));

    public AttackIndicatorHud() {
        // The offset (0, 12) is applied relative to the CENTER anchor.
        super(DESCRIPTOR, HudAnchor.CENTER, 0, 12);
        addSettings();
    }

    @Override public int getWidth() { return 36; }
    @Override public int getHeight() { return 5; }

    @Override
    public void render(GuiDrawer drawer, boolean preview) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, a fixed charge of 0.6 is used, so a bar at 60% still shows.
        float charge = player == null ? 0.6f : player.getAttackStrengthScale(0.0f);
        // Preview ignores the hide option, so a full bar is still drawn in preview.
        if (!preview && hideWhenFull.get() && charge >= 1.0f) return;

        // The custom background colour is used only when that option is on; otherwise it falls
        // back to translucent black.
        RenderUtil.fillRoundedRect(drawer, 0, 0, getWidth(), getHeight(), 2, customBackground.get() ? backgroundColour.get() : 0x66000000);
        // The inner width is 34 (36 minus a 1-pixel border on each side), and the charge is
        // clamped to at most 1. For example, a charge of 0.6 gives round(20.4) = 20 pixels.
        int fill = Math.round((getWidth() - 2) * Math.min(1.0f, charge));
        // A near-zero charge rounds to 0, for example 0.01 gives round(0.34) = 0, and the fill is
        // then skipped instead of drawing an empty rectangle.
        if (fill > 0) RenderUtil.fillRoundedRect(drawer, 1, 1, fill, getHeight() - 2, 1.5f, fillColor.get());
    }
}

package dev.amethyst.client.chat2;

import dev.amethyst.client.mixin.BossOverlayAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;

import dev.amethyst.client.game.ChatOverlay;
import dev.amethyst.client.ui.HudAnchor;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.FeatureInfo;

/**
 * Moves, resizes or hides the boss health bars.
 */
public final class BossBarHud extends HudOverlay {
	public static final FeatureInfo option = new FeatureInfo("boss_bar", "Boss bar", "Move, resize or hide boss health bars.", Category.HUD, false, true);

	public BossBarHud() {
		super(option, HudAnchor.TOP, true);
	}

	/** Hands the vanilla boss bar rendering to the overlay registered for this feature. */
	public static void render(GuiDrawer drawer, Runnable vanilla) {
		HudOverlay.renderWrapped(option.id(), drawer, vanilla);
	}

	private static final int WIDTH = 182;

	// the number of boss bars currently shown, so the height follows the bar count
	private static int countBossBars() {
		// gui can be null early in startup, so bossOverlay() is not called then.
		BossHealthOverlay bossOverlay = Minecraft.getInstance().gui == null ? null : ChatOverlay.bossOverlay();

		return bossOverlay == null ? 0 : ((BossOverlayAccessor) bossOverlay).amethyst$events().size();
	}

	@Override
	public int getWidth() {
		return WIDTH;
	}

	@Override
	public int getHeight() {
		// 19 px per bar, with the count clamped to 1..6. No bars gives 19 px; 8 bars gives 114 px.
		return 19 * Math.max(1, Math.min(countBossBars(), 6));
	}

	@Override
	protected void renderContent(GuiDrawer drawer) {
		String name = "Ender Dragon";
		// Draws a fixed sample name and bar rather than the live bars, centred in the 182 px
		// width.
		drawer.drawText(name, WIDTH / 2 - drawer.getTextWidth(name) / 2, 3, -1, true);

		drawer.blitSprite("boss_bar/pink_background", 0, 12, WIDTH, 5, -1);
		drawer.blitSprite("boss_bar/pink_progress", 0, 12, WIDTH, 5, -1);
	}
}

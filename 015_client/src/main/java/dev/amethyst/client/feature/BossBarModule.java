package dev.amethyst.client.feature;

import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.mixin.BossOverlayAccessor;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;
import net.minecraft.class_337;

/** Moves, resizes or hides the boss health bars. */
public final class BossBarModule extends ScalableOverlay {
	public static final ModuleInfo INFO = new ModuleInfo("boss_bar", "Boss bar",
			"Move, resize or hide boss health bars.", ModuleCategory.HUD, false, true);

	private static final int WIDTH = 182;

	public BossBarModule() {
		super(INFO, Anchor.TOP, true);
	}

	/** The "boss_bar" HUD override: the vanilla boss bars, drawn through this overlay. */
	public static void render(DrawContext drawContext, Runnable vanilla) {
		renderScaled(INFO.id(), drawContext, vanilla);
	}

	// The number of boss bars shown, so the height follows the bar count.
	private static int countBossBars() {
		// The in-game HUD is missing early in startup.
		class_337 bossOverlay = class_310.method_1551().field_1705 == null ? null : ClientHooks.getBossBarHud();
		return bossOverlay == null ? 0 : ((BossOverlayAccessor) bossOverlay).amethyst$events().size();
	}

	@Override
	public int getWidth() {
		return WIDTH;
	}

	@Override
	public int getHeight() {
		// 19 px per bar, with the count clamped to 1..6.
		return 19 * Math.max(1, Math.min(countBossBars(), 6));
	}

	@Override
	protected void renderContent(DrawContext drawContext) {
		// A fixed sample bar for the HUD editor, centred in the 182 px width.
		String name = "Ender Dragon";
		drawContext.drawString(name, WIDTH / 2 - drawContext.textWidth(name) / 2, 3, -1, true);
		drawContext.drawSprite("boss_bar/pink_background", 0, 12, WIDTH, 5, -1);
		drawContext.drawSprite("boss_bar/pink_progress", 0, 12, WIDTH, 5, -1);
	}
}

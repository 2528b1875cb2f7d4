package dev.amethyst.client.feature;

import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.hud.Opacity;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.DrawContext;

/**
 * Base for overlays that other code draws: they can be hidden, faded and moved or scaled
 * around their own position. Whoever draws one wraps that drawing with {@link #renderScaled}.
 */
public abstract class ScalableOverlay extends HudElement2 {

	protected final BooleanSetting hideSetting = addComponent(new BooleanSetting("hide", "Hide", false));

	private final boolean centered;

	protected ScalableOverlay(ModuleInfo info, Anchor defaultAnchor, boolean centered) {
		super(info, defaultAnchor, 0, 0);
		this.centered = centered;
		
		// The background settings are removed before registerTextSettings() runs.
		removeComponents(new Setting[] { backgroundSetting, backgroundColor });
		registerTextSettings();
	}

	/**
	 * Null means no fading: renderScaled then draws at full opacity.
	 */
	protected DoubleSetting scaleSetting() {
		return null;
	}

	/** Actually draw the overlay's content. */
	protected abstract void renderContent(DrawContext context);

	@Override
	public void renderContent(DrawContext context, boolean enabled) {
		if (enabled && !hideSetting.booleanValue()) {
			renderContent(context);
		}
	}

	/**
	 * Wrap the whole drawing of an overlay with this: if the module is active it is skipped while
	 * hidden or while the HUD editor is open, and otherwise drawn with {@link #scaleSetting()}'s
	 * opacity and moved/scaled to its saved position. An inactive module just runs {@code draw}.
	 */
	protected static void renderScaled(String moduleId, DrawContext context, Runnable draw) {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(moduleId);

		if (entry == null || !(entry.getExistingModule() instanceof ScalableOverlay module)
				|| !module.isActive()) {
			draw.run();
			return;
		}

		// Nothing is drawn while hidden or while the HUD editor is open.
		if (module.hideSetting.booleanValue() || ClientHooks.getCurrentScreen() instanceof dev.amethyst.client.hud.HudEditScreen) {
			return;
		}

		DoubleSetting opacity = module.scaleSetting();

		// At 100 or above no alpha is set. Otherwise the alpha is value/100, so 40 gives 0.4.
		if (opacity == null || opacity.doubleValue() >= 100) {
			module.renderTransformed(context, draw);
			return;
		}

		Opacity.setAlpha((float) (opacity.doubleValue() / 100.0));

		try {
			module.renderTransformed(context, draw);
		} finally {
			// Reset in finally so a throwing draw does not leave the alpha on later drawing.
			Opacity.resetAlpha();
		}
	}

	/**
	 * Moves and scales drawing made at the overlay's default pivot so that pivot lands on the
	 * saved placement.
	 */
	private void renderTransformed(DrawContext context, Runnable draw) {
		int screenWidth = context.width();
		int screenHeight = context.height();
		float scale = placement.scale;
		int scaledWidth = Math.round(getWidth() * scale);
		int scaledHeight = Math.round(getHeight() * scale);
		int x = placement.computeX(screenWidth, scaledWidth);
		int y = placement.computeY(screenHeight, scaledHeight);

		// The overlay's own pivot (top centre or right middle of the screen) and where it goes now.
		float pivotX = centered ? screenWidth / 2.0F : screenWidth;
		float pivotY = centered ? 0.0F : screenHeight / 2.0F;
		float targetX = centered ? x + scaledWidth / 2.0F : x + scaledWidth;
		float targetY = centered ? y : y + scaledHeight / 2.0F;

		// No transform when the scale is within 0.01 of 1 and the target is within half a pixel of
		// the pivot.
		if (Math.abs(scale - 1.0F) < 0.01F && Math.abs(targetX - pivotX) < 0.5F && Math.abs(targetY - pivotY) < 0.5F) {
			draw.run();
			return;
		}

		// Translate to the target, scale, then translate back by the pivot, so the pivot maps
		// exactly onto the target. Example: pivot (200,0), target (100,10), scale 2: (200,0) goes
		// to (100,10) and (210,0) goes to (120,10).
		context.push();
		context.translate(targetX, targetY);
		context.scale(scale);
		context.translate(-pivotX, -pivotY);
		draw.run();
		context.pop();
	}
}

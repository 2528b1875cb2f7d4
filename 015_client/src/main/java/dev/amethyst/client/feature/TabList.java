/*
 * Lets the player list show ping as a number and be faded. The static entry points read the
 * registered instance: render hands drawing to ScalableModule.renderWithScale under this module's
 * id, and isNumericPing checks the setting.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.DrawContext;

/** Shows ping in milliseconds in the player list. */
public final class TabList extends ScalableModule {

	public static final ModuleInfo INFO = new ModuleInfo("tab_list", "Tab list",
			"Shows ping in milliseconds in the player list, and can resize or fade it.",
			ModuleCategory.CHAT, false, false);

	private final BooleanSetting numericPing = addComponent(new BooleanSetting("numeric_ping",
			"Ping as a number", true));
	/**
	 * Hidden from the settings while Hide is on, and handed to ScalableModule as the result of
	 * getScaleSetting.
	 */
	private final DoubleSetting opacity = (DoubleSetting) addComponent(new DoubleSetting("opacity",
			"Opacity", 100.0, 0.0, 100.0, 5.0, "%"))
			.visibleIf(() -> !hideSetting.booleanValue());

	@Override
	protected DoubleSetting getScaleSetting() {
		return opacity;
	}

	public TabList() {
		super(INFO, 0);
	}

	/** Draws the player list through {@code draw}, scaled/faded per this module's settings. */
	public static void render(DrawContext context, Runnable draw) {
		ScalableModule.renderWithScale(INFO.getId(), context, draw);
	}

	public static boolean isNumericPing() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());

		// False unless the module is registered, present and active, so turning the module off
		// also turns numeric ping off.
		return entry != null
				&& entry.getExistingModule() != null
				&& entry.getExistingModule().isActive()
				&& ((TabList) entry.getExistingModule()).numericPing.booleanValue();
	}

	/** Colour for a ping value in milliseconds. */
	public static int pingColor(int ping) {
		// The bounds are exclusive: 79 gets the first colour, 80 the second, 160 the third, and
		// 300 or more the last.
		return ping < 80 ? 0xFF46C784 : ping < 160 ? 0xFFF0E05B : ping < 300 ? 0xFFE3A24A : 0xFFEC5A52;
	}
}

/*
 * Holds a size percentage and a speed multiplier for the totem animation; the static getters read
 * them from the active instance and return 1, meaning no change, while the module is off.
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

public final class TotemAnimationModule extends Module {
	public static final ModuleInfo INFO = new ModuleInfo(
			"totem_animation", "Totem animation",
			"Make the totem pop animation smaller and quicker, so it covers less of the fight.",
			ModuleCategory.PVP, false, false);

	private final DoubleSetting sizeSetting = addComponent(new DoubleSetting("size", "Size", 50, 10, 100, 5, "%"));
	private final DoubleSetting speedSetting = addComponent(new DoubleSetting("speed", "Speed", 1.5, 1, 3, 0.25, "x"));

	public TotemAnimationModule() {
		super(INFO);
	}

	private static TotemAnimationModule getInstance() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.id());
		return entry != null && entry.getExistingModule() instanceof TotemAnimationModule module && module.isActive() ? module : null;
	}

	public static float getSizeScale() {
		TotemAnimationModule module = getInstance();
		// Percent to a factor, e.g. 50 gives 0.5.
		return module == null ? 1 : (float) (module.sizeSetting.doubleValue() / 100);
	}

	public static float getSpeedScale() {
		TotemAnimationModule module = getInstance();
		return module == null ? 1 : (float) module.speedSetting.doubleValue();
	}

	/**
	 * Static accumulator of fractional extra steps shared by all calls and never reset.
	 */
	private static double frameRemainder;

	// Extra steps to run for the chosen speed. The fractional part carries
	// over, so e.g. 1.5x alternates 0 and 1 extra steps.
	public static int takeFrameSteps() {
		// Adds the speed above 1: at 1.25 calls return 0, 0, 0, 1, at 3 they return 2 each, and
		// when off nothing accumulates.
		frameRemainder += getSpeedScale() - 1;
		int steps = (int) frameRemainder;
		frameRemainder -= steps;
		return steps;
	}
}

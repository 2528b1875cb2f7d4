/*
 * Turns a remaining tick count into a coloured seconds label, returned only while the module's
 * registry entry exists and is active.
 */
package dev.amethyst.client.combat;

import java.util.Locale;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import net.minecraft.class_2561;

public final class TntCountdownModule extends Module {
	public static final ModuleInfo INFO = new ModuleInfo(
			"tnt_countdown", "TNT countdown",
			"Seconds left above lit TNT.",
			ModuleCategory.PVP, true, false);

	public TntCountdownModule() {
		super(INFO);
	}

	// Seconds left to one decimal, coloured by how soon it goes off, or null
	// when the module is off.
	public static class_2561 countdownText(float ticks) {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.id());

		if (entry == null || entry.getExistingModule() == null || !entry.getExistingModule().isActive()) {
			return null;
		}

		// Negative ticks clamp to 0; at 20 ticks a second, 50 ticks is 2.5.
		float seconds = Math.max(0, ticks) / 20;
		// Strict thresholds: 2.5 gets the first colour, exactly 2.0 the second, and 1.0 or less
		// the third.
		int color = seconds > 2 ? 0x46C784 : seconds > 1 ? 0xE3A24A : 0xEC5A52;

		return class_2561.method_43470(String.format(Locale.ROOT, "%.1f", seconds)).method_54663(color);
	}
}

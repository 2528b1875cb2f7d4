package dev.amethyst.client.combat;

import dev.amethyst.client.modules.OverlayTweaks;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_811;

public final class ShieldTints {
	// The tint used by applyTint, 0 for none.
	public static int tint;
	public static class_1297 focusEntity;

	private ShieldTints() {
	}

	// How far to lower a held shield, from OverlayTweaks.
	public static float damageFor(class_1297 holder, class_1799 stack, class_811 context) {
		// 0 for a non-living holder or a missing context.
		return holder instanceof class_1309 living && context != null
				? OverlayTweaks.getShieldLowerAmount(living, stack, context.name())
				: 0;
	}

	// The colour for a shield in a person view context, or 0 for no change.
	public static int playerShieldColor(class_1297 holder, class_1799 stack, class_811 context) {
		// Only contexts whose name contains "PERSON" are coloured. Otherwise this is 0.
		return holder != null && context != null && context.name().contains("PERSON")
				? ShieldModule.shieldColor(holder, stack)
				: 0;
	}

	// Multiplies two ARGB colours channel by channel, alpha included.
	public static int multiplyColors(int first, int second) {
		// Integer division truncates. E.g. 0xFF808080 and 0xFFFF0000 give 0xFF800000. Using >>>
		// for alpha stops the sign bit spreading.
		return (first >>> 24) * (second >>> 24) / 255 << 24 | ((first >> 16) & 0xFF) * ((second >> 16) & 0xFF) / 255 << 16
				| ((first >> 8) & 0xFF) * ((second >> 8) & 0xFF) / 255 << 8 | (first & 0xFF) * (second & 0xFF) / 255;
	}

	public static int applyTint(int color) {
		// A tint of 0 returns the colour unchanged.
		return tint == 0 ? color : multiplyColors(color, tint);
	}

	// Mixin accessor for a colour tint and a drop.
	public interface TintAccess {
		int amethyst$tint();

		void amethyst$setTint(int tint);

		void amethyst$setDrop(float drop);
	}
}

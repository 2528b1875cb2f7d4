package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.misc.TimeOverride;

import net.minecraft.client.ClientClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pins the time of day to the chosen override by replacing the position within the 24000 tick
 * day, while the day count itself is kept. A negative override leaves the time untouched.
 */
@Mixin(ClientClockManager.class)
abstract class TimeOfDayMixin {
	@Inject(method = "getTotalTicks", at = @At("RETURN"), cancellable = true)
	private void amethyst$time(CallbackInfoReturnable<Long> callback) {
		long ticks = TimeOverride.getOverride();
		if (ticks >= 0L) {
			long total = callback.getReturnValueJ();
			// floorMod keeps the day start correct even for negative totals. For example, total
			// 50000 with override 6000 gives 50000 - 2000 + 6000 = 54000, which is the same day at
			// tick 6000.
			callback.setReturnValue(total - Math.floorMod(total, 24000L) + ticks);
		}
	}
}

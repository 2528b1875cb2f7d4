/*
 * Overrides the clock's total tick count with a time of day from TimeOverride whenever that
 * returns zero or more; a negative value leaves the vanilla result.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.visual.TimeOverride;

import net.minecraft.client.ClientClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientClockManager.ClientClockInstance.class)
abstract class TimeOfDayMixin {

    @Inject(method = "totalTicks", at = @At("RETURN"), cancellable = true)
    private void amethyst$time(CallbackInfoReturnable<Long> cir) {
        long time = TimeOverride.overriddenTime();
        if (time < 0L) return;
        // E.g. total 50000 with time 6000 gives 50000 - 2000 + 6000 = 54000; floorMod keeps the
        // remainder in 0..23999 for negative totals too.
        long total = cir.getReturnValueJ();
        // keep the current day but jump the clock to the requested time of day
        cir.setReturnValue(total - Math.floorMod(total, 24000L) + time);
    }
}

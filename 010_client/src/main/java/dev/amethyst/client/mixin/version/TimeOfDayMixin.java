/*
 * Rewrites the client clock's total tick count after it is computed, keeping the day count and
 * replacing only the time within the 24000-tick day.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.world.TimeOverrides;

import net.minecraft.client.ClientClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the time within the current day with the chosen time, keeping the day count. */
@Mixin(ClientClockManager.ClientClockInstance.class)
abstract class TimeOfDayMixin {

    @Inject(method = "totalTicks", at = @At("RETURN"), cancellable = true)
    private void amethyst$time(CallbackInfoReturnable<Long> cir) {
        long custom = TimeOverrides.currentOverride();
        // A negative override means none is active.
        if (custom < 0) {
            return;
        }
        long real = cir.getReturnValueJ();
        // floorMod keeps negative totals on the right day: 50000 gives 48000, -1000 gives -24000.
        long day = real - Math.floorMod(real, 24000L);
        cir.setReturnValue(day + custom);
    }
}

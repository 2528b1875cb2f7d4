package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.TimeChangerModule;

import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The client time override: when an override time is set, the time within the
 * current day is replaced by it.
 */
@Mixin(class_638.class_5271.class)
abstract class TimeOfDayMixin {

    @Inject(method = "method_217", at = @At("RETURN"), cancellable = true)
    private void amethyst$time(CallbackInfoReturnable<Long> cir) {
        long target = TimeChangerModule.getOverrideTime();
        // A negative value means no override is set.
        if (target < 0) {
            return;
        }
        // Example: total 50_000 and target 6_000 give 50_000 - 2_000 + 6_000 = 54_000, keeping day
        // 2.
        long total = cir.getReturnValueJ();
        // Preserve the day count, override the in-day phase.
        cir.setReturnValue(total - Math.floorMod(total, 24_000L) + target);
    }
}

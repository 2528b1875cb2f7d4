/*
 * Passes the integer limit returned by class_9919.method_61937 through BatteryState.clampTo.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.perf.BatteryState;

import net.minecraft.class_9919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In-game battery saver: lets {@link BatteryState} lower the framerate limit vanilla computes.
 */
@Mixin(class_9919.class)
abstract class BatteryFramerateMixin {
    @Inject(method = "method_61937", at = @At("RETURN"), cancellable = true)
    private void amethyst$batteryCap(CallbackInfoReturnable<Integer> cir) {
        int capped = BatteryState.clampTo(cir.getReturnValue());
        // The return is replaced only when clampTo changed it; for example, if clampTo maps 120 to
        // 60 the result becomes 60, while a value it keeps leaves the stock return untouched.
        if (capped != cir.getReturnValue()) cir.setReturnValue(capped);
    }
}

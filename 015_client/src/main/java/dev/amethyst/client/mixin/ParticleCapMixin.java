/*
 * Checks ParticleLimiter.shouldSkip with the particle parameters at the head of
 * class_702.method_3056 and cancels the call before any class_703 is built; position and velocity
 * are not examined.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.perf.ParticleLimiter;

import net.minecraft.class_2394;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips particle creation whenever {@link ParticleLimiter#shouldSkip} says so.
 */
@Mixin(class_702.class)
abstract class ParticleCapMixin {
    @Inject(method = "method_3056", at = @At("HEAD"), cancellable = true)
    private void amethyst$fewer(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY,
                       double velocityZ, CallbackInfoReturnable<class_703> cir) {
        // Setting a return value cancels the rest of method_3056, so its callers receive null
        // here.
        if (ParticleLimiter.shouldSkip(parameters)) cir.setReturnValue(null); // null particle == skipped
    }
}

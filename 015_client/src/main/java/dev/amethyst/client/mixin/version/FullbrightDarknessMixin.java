package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.Fullbright;

import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Removes the Darkness effect from the lightmap while {@link Fullbright#isNoDarkness} is on.
 */
@Mixin(class_765.class)
abstract class FullbrightDarknessMixin {
    /**
     * A darkness factor of 0 leaves the lightmap as if the effect were absent, pulsing included.
     */
    @Inject(method = "method_42596", at = @At("HEAD"), cancellable = true)
    private void amethyst$noDarkness(float tickDelta, CallbackInfoReturnable<Float> cir) {
        if (Fullbright.isNoDarkness()) {
            cir.setReturnValue(0.0F);
        }
    }
}

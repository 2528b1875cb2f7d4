/*
 * Cancels method_3198 of class_757 at its head whenever ArrowRenderToggle.hurtShakeEnabled()
 * returns false, so none of its body runs; otherwise vanilla behaviour is left untouched.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.visual.ArrowRenderToggle;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
abstract class HurtShakeMixin {

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void amethyst$hurtShake(CallbackInfo ci) {
        if (!ArrowRenderToggle.hurtShakeEnabled()) {
            ci.cancel();
        }
    }
}

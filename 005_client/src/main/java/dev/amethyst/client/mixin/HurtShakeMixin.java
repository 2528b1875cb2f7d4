package dev.amethyst.client.mixin;

import dev.amethyst.client.visual.OverlayModule;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** See {@link OverlayModule#isHurtShakeEnabled()} — the damage tilt is just
 *  cancelable, so a plain {@code @Inject} HEAD + cancel is enough. */
@Mixin(class_757.class)
abstract class HurtShakeMixin {
    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void amethyst$hurtShake(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole tilt, so when the setting is off, nothing of
        // vanilla's damage tilt runs.
        if (!OverlayModule.isHurtShakeEnabled()) ci.cancel();
    }
}

/*
 * Cancels GameRenderer.bobHurt at its head whenever OverlayTweaks reports the hurt shake as
 * disabled, so the camera tilt from taking damage is not applied.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.visual.OverlayTweaks;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels the hurt camera shake while it is disabled. */
@Mixin(GameRenderer.class)
abstract class HurtShakeMixin {

    /**
     * Cancelling at HEAD skips the whole method. When the shake is enabled, vanilla runs
     * unchanged.
     */
    @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true)
    private void amethyst$hurtShake(CallbackInfo callback) {
        if (!OverlayTweaks.isHurtShakeEnabled()) {
            callback.cancel();
        }
    }
}

/*
 * Suppresses the hurt camera shake by cancelling the game renderer's hurt-bob step at its start
 * whenever the overlay setting says shaking is off.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.overlay.OverlayModule;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class HurtShakeMixin {

    @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true)
    private void amethyst$hurtShake(CallbackInfo ci) {
        if (!OverlayModule.shouldShakeOnHurt()) {
            ci.cancel();
        }
    }
}

package dev.amethyst.client.mixin;

import dev.amethyst.client.visual.BobSuppressor;
import dev.amethyst.client.visual.OverlayTweaks;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses view bobbing when either the minimal-bobbing setting or the bob
 * suppressor is on. Bobbing applied while the held item is rendered is left
 * alone: renderItemInHand is tracked across its extent and bobView is only
 * cancelled outside it.
 */
@Mixin(GameRenderer.class)
abstract class ViewBobMixin {

    @Unique
    private boolean amethyst$inHand;

    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void amethyst$handStart(CallbackInfo ci) {
        amethyst$inHand = true;
    }

    /**
     * RETURN covers every normal return. An exception would leave the flag set until a later call
     * completes.
     */
    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void amethyst$handEnd(CallbackInfo ci) {
        amethyst$inHand = false;
    }

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void amethyst$bob(CallbackInfo ci) {
        // Bobbing inside renderItemInHand always runs. Only camera bobbing outside it is
        // cancelled.
        if (!amethyst$inHand && (OverlayTweaks.isMinimalBobbing() || BobSuppressor.isSuppressed())) {
            ci.cancel();
        }
    }
}

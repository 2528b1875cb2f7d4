/*
 * Turns off view bobbing while minimal bobbing is set or zoom is active, except for bobbing
 * applied while the held item is drawn. A flag set at the start of item-in-hand rendering and
 * cleared at its return lets bobView know which caller it is serving.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.overlay.OverlayModule;
import dev.amethyst.client.overlay.ZoomState;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class ViewBobMixin {

    /**
     * True only between the start and return of renderItemInHand, so bobView calls made for the
     * hand still run and the item keeps swaying.
     */
    @Unique
    private boolean amethyst$inHand;

    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void amethyst$handStart(CallbackInfo ci) {
        amethyst$inHand = true;
    }

    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void amethyst$handEnd(CallbackInfo ci) {
        amethyst$inHand = false;
    }

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void amethyst$bob(CallbackInfo ci) {
        if (!amethyst$inHand && (OverlayModule.isMinimalBobbing() || ZoomState.isZooming())) {
            ci.cancel();
        }
    }
}

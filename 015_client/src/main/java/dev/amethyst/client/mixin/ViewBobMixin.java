/*
 * Sets a per-renderer flag at the head of method_3172 and clears it at its return, then consults
 * that flag whenever method_3186 is entered. Bobbing requested during the hand pass always
 * proceeds; elsewhere it is cancelled when either module check holds.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.modules.OverlayTweaks;
import dev.amethyst.client.modules.ZoomModule;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels view bobbing (`class_757.method_3186`) outside the hand render (`method_3172`) while
 * {@link OverlayTweaks#shouldMinimalBob} or {@link ZoomModule#isViewBobbingDisabled} is set.
 */
@Mixin(class_757.class)
abstract class ViewBobMixin {
    @Unique
    private boolean amethyst$inHand;

    @Inject(method = "method_3172", at = @At("HEAD"))
    private void amethyst$handStart(CallbackInfo ci) { amethyst$inHand = true; }

    @Inject(method = "method_3172", at = @At("RETURN"))
    private void amethyst$handEnd(CallbackInfo ci) { amethyst$inHand = false; }

    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void amethyst$bob(CallbackInfo ci) {
        // The && short-circuits on the flag, so neither module is queried during the hand pass.
        if (!amethyst$inHand && (OverlayTweaks.shouldMinimalBob() || ZoomModule.isViewBobbingDisabled())) ci.cancel();
    }
}

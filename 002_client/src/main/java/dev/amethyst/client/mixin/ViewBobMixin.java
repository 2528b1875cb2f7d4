/*
 * Cancels method_3186 of class_757 when ArrowRenderToggle.viewBobDisabled() is true, except while
 * method_3172 is running, which a per-instance flag tracks by being set at its head and cleared at
 * its return.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.visual.ArrowRenderToggle;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
abstract class ViewBobMixin {

    // Set while the hand is rendered, so bobbing is only suppressed for the world view.
    @Unique
    private boolean amethyst$inHand;

    @Inject(method = "method_3172",
            at = @At("HEAD"))
    private void amethyst$handStart(CallbackInfo ci) {
        amethyst$inHand = true;
    }

    @Inject(method = "method_3172",
            at = @At("RETURN"))
    private void amethyst$handEnd(CallbackInfo ci) {
        amethyst$inHand = false;
    }

    @Inject(method = "method_3186",
            at = @At("HEAD"), cancellable = true)
    private void amethyst$bob(CallbackInfo ci) {
        // The flag is checked first, so calls made during method_3172 always run vanilla whatever
        // the setting.
        if (!amethyst$inHand && ArrowRenderToggle.viewBobDisabled()) {
            ci.cancel();
        }
    }
}

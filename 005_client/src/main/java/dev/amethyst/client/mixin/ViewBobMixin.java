package dev.amethyst.client.mixin;

import dev.amethyst.client.visual.BackgroundRenderer;
import dev.amethyst.client.visual.OverlayModule;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Disables the world view bobbing while leaving the hand bob alone.
 *
 * <p>method_3186 is the bob; method_3172 renders the hand, which is tracked so the bob
 * is only cancelled outside of it.
 */
@Mixin(class_757.class)
abstract class ViewBobMixin {

    /**
     * Set only while method_3172 runs, so a bob call from inside the hand render can tell it apart
     * from the world bob.
     */
    @Unique private boolean amethyst$inHand;  // renderHand guard

    /** Marks the start of the hand render so the bob hook knows it is called from there. */
    @Inject(method = "method_3172", at = @At("HEAD"))
    private void amethyst$handStart(CallbackInfo ci) { amethyst$inHand = true; }

    /** renderHand's exit to guard. */
    @Inject(method = "method_3172", at = @At("RETURN"))
    private void amethyst$handEnd(CallbackInfo ci) { amethyst$inHand = false; }

    /** Cancels the bob outside the hand render when minimal bobbing or zoom suppression is on. */
    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void amethyst$bob(CallbackInfo ci) {
        // The hand render reaches the bob here too, and returning early keeps the hand bob intact.
        if (amethyst$inHand) return;
        // Either setting is enough to drop the world bob.
        if (OverlayModule.isMinimalBobbingEnabled() || BackgroundRenderer.isSuppressed()) ci.cancel();
    }
}

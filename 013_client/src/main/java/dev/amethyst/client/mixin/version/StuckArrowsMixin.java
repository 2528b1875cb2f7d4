package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.OverlayTweaks;

import net.minecraft.class_4507;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels stuck-arrow rendering unless {@link OverlayTweaks} says to show them.
 */
@Mixin(class_4507.class)
abstract class StuckArrowsMixin {

    @Inject(method = "method_22132(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10055;FF)V",
            at = @At("HEAD"), cancellable = true)
    private void amethyst$hide(CallbackInfo ci) {
        // Cancelled at HEAD, so none of this method is drawn. When OverlayTweaks allows it, the game
        // renders as usual.
        if (!OverlayTweaks.shouldShowStuckArrows()) {
            ci.cancel();
        }
    }

}

package dev.amethyst.client.mixin;

import dev.amethyst.client.modules.OverlayTweaks;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hide the camera shake when the player takes damage, if the setting is off
@Mixin(class_757.class)
abstract class HurtShakeMixin {
    /**
     * Cancelling at HEAD skips all of method_3198, not just part of the shake.
     */
    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void amethyst$hurtShake(CallbackInfo info) {
        if (!OverlayTweaks.shouldShakeCamera()) {
            info.cancel();
        }
    }
}

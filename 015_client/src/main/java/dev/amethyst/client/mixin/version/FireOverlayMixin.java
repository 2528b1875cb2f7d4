package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.modules.OverlayTweaks;

import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The {@link OverlayTweaks} fire overlay transforms: hidden entirely, or drawn lowered by
 * {@link OverlayTweaks#getFireOverlayDrop}. The pose pushed at the start is popped at the end.
 */
@Mixin(class_4603.class)
abstract class FireOverlayMixin {
    @Inject(method = "method_23070", at = @At("HEAD"), cancellable = true)
    private static void amethyst$fireStart(CallbackInfo ci, @Local(argsOnly = true) class_4587 poseStack) {
        if (!OverlayTweaks.shouldShowFire()) {
            ci.cancel();
            return; // nothing drawn, so nothing to push
        }
        poseStack.method_22903();
        // A negative y translation lowers the overlay: a drop of 0.3 translates by -0.3.
        poseStack.method_46416(0, -OverlayTweaks.getFireOverlayDrop(), 0);
    }

    /**
     * Runs only when HEAD did not cancel, so every pop here matches the push made at HEAD.
     */
    @Inject(method = "method_23070", at = @At("RETURN"))
    private static void amethyst$fireEnd(CallbackInfo ci, @Local(argsOnly = true) class_4587 poseStack) {
        poseStack.method_22909();
    }
}

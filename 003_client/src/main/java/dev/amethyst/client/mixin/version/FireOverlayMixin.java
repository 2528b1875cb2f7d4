/*
 * Hooks the start and end of ScreenEffectRenderer's submitFire so the fire layer can be hidden or
 * drawn offset, with both hooks keeping the pose stack balanced.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.amethyst.client.h.d.h;

import net.minecraft.client.renderer.ScreenEffectRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
abstract class FireOverlayMixin {

    /*
     * Either skips the fire overlay entirely or shifts it down; the pose
     * pushed here is popped again when the method returns.
     */
    @Inject(method = "submitFire", at = @At("HEAD"), cancellable = true)
    private static void amethyst$fireStart(CallbackInfo ci,
                                           @Local(argsOnly = true) PoseStack poseStack) {
        if (!h.a()) {
            // Cancelling at HEAD returns before any RETURN point, so the pop in amethyst$fireEnd
            // never runs without this push.
            ci.cancel();
            return;
        }
        poseStack.pushPose();
        // Only the y axis moves, by the negated h.b() value: 0.3 gives a translate of (0, -0.3,
        // 0).
        poseStack.translate(0.0F, -h.b(), 0.0F);
    }

    @Inject(method = "submitFire", at = @At("RETURN"))
    private static void amethyst$fireEnd(CallbackInfo ci,
                                         @Local(argsOnly = true) PoseStack poseStack) {
        poseStack.popPose();
    }
}

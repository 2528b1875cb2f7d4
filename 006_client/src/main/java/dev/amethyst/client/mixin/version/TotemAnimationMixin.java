/*
 * Adjusts the item activation animation with two TotemScale values. Its float argument is
 * multiplied by speedFactor, and the drawing is scaled by scaleFactor inside a pose pushed at the
 * start and popped at return.
 */
package dev.amethyst.client.mixin.version;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.amethyst.client.events.TotemScale;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * scales and speeds up the item activation (totem) animation with the settings
 */
@Mixin(ScreenEffectRenderer.class)
abstract class TotemAnimationMixin {

    // multiplies the animation's float argument by the speed factor
    @ModifyVariable(method = "renderItemActivationAnimation", at = @At("HEAD"), argsOnly = true)
    private float amethyst$speed(float duration) {
        // The injected signature shows partialTicks as the method's only float, so that is the
        // value multiplied; e.g. a factor of 2 turns 0.25 into 0.5.
        return duration * TotemScale.speedFactor();
    }

    @Inject(method = "renderItemActivationAnimation", at = @At("HEAD"))
    private void amethyst$smaller(PlayerRenderState state, PoseStack poseStack, float partialTicks,
                                  SubmitNodeCollector nodeCollector, CallbackInfo ci) {
        float scale = TotemScale.scaleFactor();
        poseStack.pushPose();
        // Z stays 1 so only screen x and y are scaled, e.g. 0.5 halves both; the pop in
        // amethyst$smallerEnd restores the pose.
        poseStack.scale(scale, scale, 1.0f);
    }

    @Inject(method = "renderItemActivationAnimation", at = @At("RETURN"))
    private void amethyst$smallerEnd(PlayerRenderState state, PoseStack poseStack, float partialTicks,
                                     SubmitNodeCollector nodeCollector, CallbackInfo ci) {
        poseStack.popPose();
    }

}

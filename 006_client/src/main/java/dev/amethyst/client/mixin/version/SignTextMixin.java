/*
 * Runs at the start of the sign renderer's text submission and asks EntityOptimizer about the
 * render state's block position; a true answer ends the method there, so none of that sign's text
 * is submitted this time.
 */
package dev.amethyst.client.mixin.version;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.amethyst.client.chat2.EntityOptimizer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.AbstractSignRenderer;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.world.level.block.entity.SignText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * skips the text of signs whose position the optimizer marks as hidden; the sign itself
 * is still drawn
 */
@Mixin(AbstractSignRenderer.class)
abstract class SignTextMixin {

    /**
     * cancellable = true is what lets ci.cancel() skip the rest of the method.
     */
    @Inject(method = "submitSignText", at = @At("HEAD"), cancellable = true)
    private void amethyst$farText(SignRenderState state, PoseStack poseStack,
            SubmitNodeCollector nodeCollector, SignText signText, CallbackInfo ci) {
        if (EntityOptimizer.isSignTextHidden(state.blockPos)) ci.cancel();
    }
}

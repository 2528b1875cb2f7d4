package dev.amethyst.client.mixin;

import dev.amethyst.client.hud.Opacity;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Fade what a vanilla HUD element draws while its module sets an opacity
@Mixin(class_332.class)
abstract class HudFadeMixin {
    /**
     * The colour of each fill and text (argument 5 of both) goes through Opacity.applyAlpha, which
     * keeps it as it is at full opacity.
     */
    @ModifyVariable(method = {"method_25294(IIIII)V", "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)V"},
            at = @At("HEAD"), index = 5, argsOnly = true)
    private int amethyst$fade(int color) {
        return Opacity.applyAlpha(color);
    }

    /**
     * The tint of each GUI sprite, argument 7.
     */
    @ModifyVariable(method = "method_52707(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIII)V",
            at = @At("HEAD"), index = 7, argsOnly = true)
    private int amethyst$fadeSprite(int color) {
        return Opacity.applyAlpha(color);
    }
}

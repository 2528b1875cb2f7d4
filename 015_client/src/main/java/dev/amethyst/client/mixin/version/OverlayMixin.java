package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.modules.OverlayTweaks;

import net.minecraft.class_2960;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two in-game overlay tweaks in one mixin: a scaled overlay alpha in
 * {@code method_31977}, and hiding the spyglass overlay in {@code method_32598}
 * (both decided by {@link dev.amethyst.client.modules.OverlayTweaks}).
 */
@Mixin(class_329.class)
abstract class OverlayMixin {

    /**
     * ordinal 0 selects the first float argument, which is the alpha rewritten here.
     */
    @ModifyVariable(method = "method_31977", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float amethyst$overlayAlpha(float alpha, @Local(argsOnly = true) class_2960 id) {
        // OverlayTweaks gets the id's method_12832 value and the incoming alpha, and returns the
        // alpha to use.
        return OverlayTweaks.scaleOverlayAlpha(id.method_12832(), alpha);
    }

    @Inject(method = "method_32598", at = @At("HEAD"), cancellable = true)
    private void amethyst$spyglass(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method, so none of its drawing happens.
        if (!OverlayTweaks.shouldShowSpyglass()) {
            ci.cancel();
        }
    }
}

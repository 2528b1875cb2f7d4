/*
 * Passes the packed overlay coordinates that LivingEntityRenderer.getOverlayCoords returns through
 * RangeHighlight.stripMarker before callers receive them.
 */
package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.amethyst.client.visual.RangeHighlight;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets the range highlight adjust the overlay coordinates of living entities. */
@Mixin(LivingEntityRenderer.class)
abstract class InRangeBodyMixin {

    /**
     * ModifyReturnValue receives vanilla's result and returns the replacement. The handler is
     * static because the target method is static.
     */
    @ModifyReturnValue(method = "getOverlayCoords", at = @At("RETURN"))
    private static int amethyst$inRange(int overlay) {
        return RangeHighlight.stripMarker(overlay);
    }
}

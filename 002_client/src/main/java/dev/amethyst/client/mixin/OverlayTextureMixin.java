/*
 * Lets HitColorModule repaint a texture at runtime: the constructor stores a repaint callback in
 * HitColorModule.onColorChanged, and calling it rewrites part of field_21013's image and
 * re-uploads it.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.features.combat.HitColorModule;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4608.class)
abstract class OverlayTextureMixin {

    @Shadow
    @Final
    private class_1043 field_21013;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void amethyst$hookRepaint(CallbackInfo ci) {
        // At TAIL field_21013 is assigned; each new instance overwrites this static callback, so
        // only the latest one is repainted.
        HitColorModule.onColorChanged = this::amethyst$repaint;
    }

    // Fills the first 8 rows of the overlay texture with the configured color and uploads it.
    private void amethyst$repaint() {
        class_1011 image = field_21013.method_4525();
        // With no image there is nothing to paint, so nothing is uploaded either.
        if (image == null) {
            return;
        }
        int color = HitColorModule.overlayColor();
        // 8 rows by 16 columns gives 128 pixel writes, all with the same color value.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                image.method_61941(x, y, color);
            }
        }
        field_21013.method_4524();
    }
}

package dev.amethyst.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.events.OverlayHud;
import dev.amethyst.client.visual.RangeHighlight;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Repaints the overlay texture with the client's colours. The repaint is
 * registered as a hook once the texture has been constructed.
 */
@Mixin(OverlayTexture.class)
abstract class OverlayTextureMixin {

    @Shadow
    @Final
    private DynamicTexture texture;

    /**
     * Runs once per constructed overlay texture. Each new instance replaces the hook, so only the
     * newest texture is repainted.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void amethyst$hookRepaint(CallbackInfo info) {
        OverlayHud.repaintHook = this::amethyst$repaint;
    }

    private void amethyst$repaint() {
        final NativeImage pixels = texture.getPixels();
        // With no pixel buffer, nothing is painted or uploaded.
        if (pixels == null) return;
        final int colour = OverlayHud.overlayColour();
        final int note = RangeHighlight.reachColour();
        // Only the 16 by 8 block at the origin is written. Pixels outside it keep their previous
        // colours.
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 16; u++) {
                // Row zero takes the highlight colour when one is set.
                final int shade = (v == 0 && note != 0) ? note : colour;
                pixels.setPixel(u, v, shade);
            }
        }
        // Pixel changes reach the screen only after this upload.
        texture.upload();
    }
}

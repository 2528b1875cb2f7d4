package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.h.d.h;

import net.minecraft.client.gui.Hud;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
abstract class OverlayMixin {

    /*
     * The overlay alpha is passed in as a plain argument, so it can be
     * rewritten before the vanilla method ever reads it.
     */
    @ModifyVariable(method = "extractTextureOverlay", at = @At("HEAD"),
                    argsOnly = true, ordinal = 0)
    private float amethyst$overlayAlpha(float alpha,
                                        @Local(argsOnly = true) Identifier texture) {
        // Only the texture path is passed, not its namespace; the returned value replaces the
        // alpha.
        return h.a(texture.getPath(), alpha);
    }

    @Inject(method = "extractSpyglassOverlay", at = @At("HEAD"), cancellable = true)
    private void amethyst$spyglass(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole spyglass overlay for this frame whenever h.c() is
        // false.
        if (!h.c()) {
            ci.cancel();
        }
    }
}

/*
 * Hooks every SpriteContents constructor, so each sprite, once built, has its identifier path and
 * original NativeImage passed to OverlayTweaks.processTexture.
 */
package dev.amethyst.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.visual.OverlayTweaks;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands each loaded sprite's path and image to the texture processing. */
@Mixin(SpriteContents.class)
abstract class ClearGlassMixin {

    /**
     * These shadowed final fields are read only after the constructor has assigned them.
     */
    @Shadow @Final private Identifier name;
    @Shadow @Final private NativeImage originalImage;

    /**
     * The <init>* pattern targets all constructors. At RETURN both shadowed fields hold the values
     * the constructor gave them.
     */
    @Inject(method = "<init>*", at = @At("RETURN"))
    private void amethyst$clearGlass(CallbackInfo callback) {
        // getPath drops the namespace, so sprites with the same path in different namespaces reach
        // processTexture in the same way.
        OverlayTweaks.processTexture(this.name.getPath(), this.originalImage);
    }
}

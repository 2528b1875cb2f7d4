/*
 * Two final fields of class_7764 are read through shadows. When a constructor finishes, the path
 * of its class_2960 id and its class_1011 image go to OverlayTweaks.processGlassTexture.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.modules.OverlayTweaks;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hand each sprite's id path and image to the clear glass tweak once the sprite is created
@Mixin(class_7764.class)
abstract class ClearGlassMixin {
    @Shadow
    @Final
    private class_2960 field_40536;
    @Shadow
    @Final
    private class_1011 field_40539;

    /**
     * <init>* matches every constructor. RETURN runs after the fields are assigned, so the shadows
     * are never read before they are set.
     */
    @Inject(method = "<init>*", at = @At("RETURN"))
    private void amethyst$clearGlass(CallbackInfo info) {
        OverlayTweaks.processGlassTexture(this.field_40536.method_12832(), this.field_40539);
    }
}

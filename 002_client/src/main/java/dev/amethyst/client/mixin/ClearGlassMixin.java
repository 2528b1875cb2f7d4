/*
 * After each constructor of class_7764 returns, passes the path string of its field_40536 and its
 * field_40539 image to ArrowRenderToggle.processSprite, which may then work on that image.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.visual.ArrowRenderToggle;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_7764.class)
abstract class ClearGlassMixin {

    @Shadow
    @Final
    private class_2960 field_40536;

    @Shadow
    @Final
    private class_1011 field_40539;

    @Inject(method = "<init>*", at = @At("RETURN"))
    private void amethyst$clearGlass(CallbackInfo ci) {
        // Injecting at RETURN means both final fields have already been assigned when they are
        // read here.
        ArrowRenderToggle.processSprite(field_40536.method_12832(), field_40539);
    }
}

/*
 * Skips class_970's method_4169 for one armor stack and slot when ArmorVisibility.shouldHide
 * agrees, judged against the entity the shield mixins keep in ShieldState.holder while a render
 * call runs.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.feature.armor.ArmorVisibility;
import dev.amethyst.client.feature.shield.ShieldState;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_970.class)
abstract class ArmorHideMixin {

    @Inject(method = "method_4169", at = @At("HEAD"), cancellable = true)
    private void amethyst$hide(CallbackInfo ci,
                               @Local(argsOnly = true) class_1799 stack,
                               @Local(argsOnly = true) class_1304 slot) {
        // The instanceof test also fails on null, so outside those windows nothing is hidden and
        // method_4169 runs as usual.
        if (ShieldState.holder instanceof class_1309 player
                && ArmorVisibility.shouldHide(player, slot, stack)) {
            ci.cancel();
        }
    }
}

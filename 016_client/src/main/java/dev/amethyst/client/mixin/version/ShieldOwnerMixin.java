/*
 * Publishes the entity passed to method_3954 in the static ShieldOwner.holder while that method
 * runs and resets it to null when it returns, so code called during the method can read which
 * entity is being handled.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.feature.render.ShieldOwner;

import net.minecraft.class_1297;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_898.class)
abstract class ShieldOwnerMixin {

    @Inject(method = "method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("HEAD"))
    private void amethyst$holder(CallbackInfo info, @Local(argsOnly = true) class_1297 holder) {
        // The holder comes through @Local with argsOnly, from the method's class_1297 parameter.
        ShieldOwner.holder = holder;
    }

    @Inject(method = "method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("RETURN"))
    private void amethyst$done(CallbackInfo info) {
        ShieldOwner.holder = null;
    }
}

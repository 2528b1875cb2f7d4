/*
 * Stores the entity passed to class_898's method_3954 in ShieldState.holder for the length of that
 * call and resets it to null on return. Armor and shield hooks reached while that entity is drawn
 * can then tell whose items they are handling.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.feature.shield.ShieldState;

import net.minecraft.class_1297;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_898.class)
abstract class ShieldOwnerMixin {

    /**
     * The full descriptor picks the one method_3954 overload with exactly these parameters.
     */
    @Inject(method = "method_3954(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_897;)V",
            at = @At("HEAD"))
    private void amethyst$holder(CallbackInfo ci, @Local(argsOnly = true) class_1297 entity) {
        ShieldState.holder = entity;
    }

    @Inject(method = "method_3954(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_897;)V",
            at = @At("RETURN"))
    private void amethyst$done(CallbackInfo ci) {
        ShieldState.holder = null;
    }
}

/*
 * After method_65598 of class_10442 returns, computes a tint and a drop from the user, stack and
 * display context arguments and stores both on the class_10444 argument, where ShieldStateMixin
 * keeps them for its later render hooks.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.features.combat.ShieldTint;

import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10442.class)
abstract class ShieldOwnerMixin {

    /**
     * Runs at TAIL, so these writes follow anything method_65598 itself stores in data.
     */
    @Inject(method = "method_65598", at = @At("TAIL"))
    private void amethyst$tint(CallbackInfo ci, @Local(argsOnly = true) class_10444 data, @Local(argsOnly = true) class_1799 stack, @Local(argsOnly = true) class_811 displayContext, @Local(argsOnly = true) class_1309 user) {
        ((ShieldTint.ShieldTintAccess) (Object) data).amethyst$setTint(ShieldTint.computeTint(user, stack, displayContext));
        ((ShieldTint.ShieldTintAccess) (Object) data).amethyst$setDrop(ShieldTint.computeDrop(user, stack, displayContext));
    }
}

/*
 * After method_65598 fills an item render state, this narrows the owner argument to a class_1297
 * holder. It then writes the colour and drop that ShieldTints computes into that state through
 * TintAccess, which ShieldStateMixin adds to class_10444 and reads back at the start of
 * method_65604.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.combat.ShieldTints;

import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stamps the owner's shield colour and draw drop on the item render state, so
 * each shield renders with its own holder's values.
 */
@Mixin(class_10442.class)
abstract class ShieldOwnerMixin {

    @Inject(method = "method_65598", at = @At("TAIL"))
    private void amethyst$tint(CallbackInfo ci,
                               @Local(argsOnly = true) class_10444 state,
                               @Local(argsOnly = true) class_1799 stack,
                               @Local(argsOnly = true) class_811 displayContext,
                               @Local(argsOnly = true) class_11566 owner) {
        // Owners that are not a class_1297, including a null owner, reach ShieldTints as a null
        // holder.
        class_1297 holder = owner instanceof class_1297 e ? e : null;
        // The cast relies on ShieldStateMixin applying TintAccess to class_10444; without that
        // mixin it throws ClassCastException.
        ShieldTints.TintAccess access = (ShieldTints.TintAccess) state;
        access.amethyst$setTint(ShieldTints.playerShieldColor(holder, stack, displayContext));
        access.amethyst$setDrop(ShieldTints.damageFor(holder, stack, displayContext));
    }
}

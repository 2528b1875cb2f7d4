/*
 * After method_65598 of class_10442 has updated an item render state, asks ShieldColors for a tint
 * and a drop value for that stack and context. Both are then stored on the state through
 * ShieldTintAccessor.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.features.items.ShieldColors;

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
 * Stores the tint and drop values resolved by {@link ShieldColors} on each
 * item render state once it has been updated.
 */
@Mixin(class_10442.class)
abstract class ShieldOwnerMixin {

    @Inject(method = "method_65598", at = @At("TAIL"))
    private void amethyst$tint(CallbackInfo ci,
                               @Local(argsOnly = true) class_10444 state,
                               @Local(argsOnly = true) class_1799 stack,
                               @Local(argsOnly = true) class_811 context,
                               @Local(argsOnly = true) class_11566 owner) {
        // The owner is a class_11566 and need not be an entity. When it is not a class_1297, both
        // resolve calls get null for the entity. The cast through Object lets the pattern match
        // compile regardless of the static type.
        class_1297 entity = (Object) owner instanceof class_1297 ownerEntity
                ? ownerEntity
                : null;
        ((ShieldColors.ShieldTintAccessor) state).amethyst$setTint(
                ShieldColors.resolveTint(entity, stack, context));
        ((ShieldColors.ShieldTintAccessor) state).amethyst$setDrop(
                ShieldColors.resolveDrop(entity, stack, context));
    }

}

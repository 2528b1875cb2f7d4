/*
 * Calls CombatTracker.onAttack with the attacking class_1657 and the target class_1297 at the head
 * of method_2918, before class_636 runs its own handling.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.combat.CombatTracker;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_636.class)
abstract class MultiPlayerGameModeMixin {

    @Inject(method = "method_2918", at = @At("HEAD"))
    private void amethyst$attack(class_1657 player, class_1297 target, CallbackInfo info) {
        CombatTracker.onAttack(player, target);
    }
}

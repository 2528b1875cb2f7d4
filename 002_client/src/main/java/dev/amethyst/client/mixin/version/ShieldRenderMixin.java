/*
 * Wraps the class_4597 argument of method_65707 at its start with ShieldTintRenderer.tint whenever
 * ShieldTint.currentTint is non-zero; ShieldStateMixin sets that value around method_65604.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.a.ShieldTintRenderer;
import dev.amethyst.client.features.combat.ShieldTint;

import net.minecraft.class_10509;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_10509.class)
abstract class ShieldRenderMixin {

    @ModifyVariable(method = "method_65707(Lnet/minecraft/class_9323;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IIZ)V", at = @At("HEAD"), argsOnly = true)
    private class_4597 amethyst$tint(class_4597 consumers) {
        // Zero means no tint, so the original consumers pass through unchanged.
        return ShieldTint.currentTint == 0 ? consumers : ShieldTintRenderer.tint(consumers, ShieldTint.currentTint);
    }
}

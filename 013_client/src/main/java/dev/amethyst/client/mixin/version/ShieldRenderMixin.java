/*
 * Rewrites one argument of the method_73494 model submission made inside method_65707 of
 * class_10509.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.combat.ShieldTints;

import net.minecraft.class_10509;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Passes the tint argument of the model submission through
 * {@link ShieldTints}.
 */
@Mixin(class_10509.class)
abstract class ShieldRenderMixin {

    /**
     * index 8 is the int right after the two booleans in method_73494's descriptor, counting from
     * zero.
     */
    @ModifyArg(method = "method_65707(Lnet/minecraft/class_9323;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IIZI)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_11659;method_73494(Lnet/minecraft/class_630;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IILnet/minecraft/class_1058;ZZILnet/minecraft/class_11683$class_11792;I)V"),
            index = 8)
    private int amethyst$tint(int color) {
        // Whatever ShieldTints.applyTint returns is used as that argument, so returning the input
        // keeps the game's value.
        return ShieldTints.applyTint(color);
    }

}

/*
 * Every int returned by class_922's static method_23622 passes through
 * HitboxHelper.unpackSpecialColour, and that result is returned instead.
 */
package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.amethyst.client.modules.HitboxHelper;

import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Let the hitbox helper adjust the returned overlay value
@Mixin(class_922.class)
abstract class InRangeBodyMixin {
    /**
     * ModifyReturnValue applies at each return point, so every branch of the original is covered.
     */
    @ModifyReturnValue(method = "method_23622", at = @At("RETURN"))
    private static int amethyst$inRange(int colour) {
        return HitboxHelper.unpackSpecialColour(colour);
    }
}

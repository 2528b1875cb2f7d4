/*
 * Replaces the value that method_64078 reads from class_4608.field_21444 with whatever
 * InRangeOverlay.apply returns, and the rest of that method is untouched. With require = 0, a
 * failed match is tolerated: the hook simply does not apply, and loading does not fail.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.amethyst.client.render.layer.InRangeOverlay;

import net.minecraft.class_10197;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Passes the default overlay value read by this layer through {@link InRangeOverlay}.
 */
@Mixin(class_10197.class)
abstract class InRangeEquipmentLayerRendererMixin {
    @ModifyExpressionValue(
            method = "method_64078(Lnet/minecraft/class_10186$class_10190;Lnet/minecraft/class_2960;Lnet/minecraft/class_3879;Lnet/minecraft/class_1799;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_2960;)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_4608;field_21444:I"),
            require = 0)
    private int amethyst$inRange0(int light) {
        // Gets the field's value as read at that point and returns the replacement; InRangeOverlay
        // alone decides whether it changes.
        return InRangeOverlay.apply(light);
    }
}

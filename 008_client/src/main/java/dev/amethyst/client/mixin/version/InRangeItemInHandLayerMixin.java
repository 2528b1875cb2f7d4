/*
 * Applies the same field_21444 substitution as the equipment and player item layer hooks in this
 * package, here inside class_989's method_4192. With require = 0, loading continues even if that
 * field read is not found.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.amethyst.client.render.layer.InRangeOverlay;

import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_989.class)
abstract class InRangeItemInHandLayerMixin {
    /** Passes the default overlay value read by this layer through {@link InRangeOverlay}. */
    @ModifyExpressionValue(
            method = "method_4192(Lnet/minecraft/class_10042;Lnet/minecraft/class_1087;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_1306;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_4608;field_21444:I"),
            require = 0)
    private int amethyst$inRange0(int light) {
        // Whatever InRangeOverlay returns is used in place of the field value for the rest of the
        // method.
        return InRangeOverlay.apply(light);
    }
}

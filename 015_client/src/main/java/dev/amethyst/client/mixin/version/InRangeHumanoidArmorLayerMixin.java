/*
 * In three armor-layer rendering methods, replaces the integer read from one static field of
 * class_4608 with the result of passing that value through i.b.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.amethyst.client.j.d.i;

import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_970.class)
abstract class InRangeHumanoidArmorLayerMixin {
    /**
     * With require = 0, Mixin skips this handler instead of failing when the target method is
     * absent from the running game.
     */
    @ModifyExpressionValue(method = "method_23192(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_572;ILnet/minecraft/class_2960;)V", at = @At(value = "FIELD", target = "Lnet/minecraft/class_4608;field_21444:I"), require = 0)
    private int amethyst$inRange0(int value) { return i.b(value); }

    /**
     * This handler applies the same replacement in a second rendering method and is skipped if
     * that method is missing.
     */
    @ModifyExpressionValue(method = "method_48482(Lnet/minecraft/class_6880;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_8053;Lnet/minecraft/class_572;Z)V", at = @At(value = "FIELD", target = "Lnet/minecraft/class_4608;field_21444:I"), require = 0)
    private int amethyst$inRange1(int value) { return i.b(value); }

    /**
     * This handler covers the third rendering method in the same way.
     */
    @ModifyExpressionValue(method = "method_52224(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_572;)V", at = @At(value = "FIELD", target = "Lnet/minecraft/class_4608;field_21444:I"), require = 0)
    private int amethyst$inRange2(int value) { return i.b(value); }
}

/*
 * When PingDisplay is enabled, each int constant 13 in method_1919 of class_355 becomes 13 + 22 =
 * 35; require = 0 lets this load without error if no such constant is found.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.h.c.PingDisplay;

import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = class_355.class, priority = 1500)
abstract class TabWidthMixin {

    @ModifyConstant(method = "method_1919", constant = @Constant(intValue = 13), require = 0)
    private int amethyst$pingWidth(int original) {
        return PingDisplay.enabled() ? original + 22 : original;
    }
}

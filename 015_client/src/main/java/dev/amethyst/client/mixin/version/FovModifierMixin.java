/*
 * Runs after class_742.method_3118 computes its multiplier and always replaces it with
 * FovChanger.adjustZoom of that value and a bow-use flag.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.FovChanger;

import net.minecraft.class_1802;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the player's FOV multiplier through {@link FovChanger#adjustZoom}.
 */
@Mixin(class_742.class)
abstract class FovModifierMixin {
    @Inject(method = "method_3118", at = @At("RETURN"), cancellable = true)
    private void amethyst$steady(boolean experimentalHand, float partialTick, CallbackInfoReturnable<Float> cir) {
        class_742 player = (class_742) (Object) this;
        // Whether the player is currently using a bow.
        boolean isUsingItemSlow = player.method_6115() && player.method_6030().method_31574(class_1802.field_8102);
        cir.setReturnValue(FovChanger.adjustZoom(cir.getReturnValue(), isUsingItemSlow));
    }
}

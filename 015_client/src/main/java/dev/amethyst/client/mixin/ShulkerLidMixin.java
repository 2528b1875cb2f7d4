/*
 * Reports shulker lid state to BlockEntityFilter from the static tick method_31694 of class_2627,
 * once the stock tick body has run.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.perf.BlockEntityFilter;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2627;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each client-side shulker box tick (`method_31694`), hands the box's current lid openness to {@link BlockEntityFilter}.
 */
@Mixin(class_2627.class)
abstract class ShulkerLidMixin {
    @Inject(method = "method_31694", at = @At("TAIL"))
    private static void amethyst$lid(class_1937 level, class_2338 pos, class_2680 state, class_2627 shulker,
                                     CallbackInfo ci) {
        // Runs only when level.method_8608() is true, so other levels leave the filter untouched;
        // the openness is read through method_11312 with 1f.
        if (level.method_8608()) BlockEntityFilter.setOccluded(shulker, shulker.method_11312(1f));
    }
}

/*
 * After class_2595's static method_31670 returns, the chest and its method_11274 value go to
 * BlockEntityFilter.setOccluded.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.perf.BlockEntityFilter;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Pass the chest's lid openness on after each lid tick
@Mixin(class_2595.class)
abstract class ChestLidMixin {
    /**
     * TAIL runs the hook just before the final return, so it sees values the tick has already
     * changed.
     */
    @Inject(method = "method_31670", at = @At("TAIL"))
    private static void amethyst$lid(class_1937 world, class_2338 pos, class_2680 state, class_2595 chest,
            CallbackInfo info) {
        // 1.0F is the float passed to method_11274. World, pos and state are received but not
        // used.
        BlockEntityFilter.setOccluded(chest, chest.method_11274(1.0F));
    }
}

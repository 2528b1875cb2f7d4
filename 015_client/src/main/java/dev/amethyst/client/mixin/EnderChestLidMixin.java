/*
 * After class_2611's static method_31689 returns, the Ender Chest and its method_11274 value go to
 * BlockEntityFilter.setOccluded.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.perf.BlockEntityFilter;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2611;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Pass the Ender Chest's lid openness on after each lid tick
@Mixin(class_2611.class)
abstract class EnderChestLidMixin {
    /**
     * TAIL puts the call right before the final return, so it reads what the tick just updated.
     */
    @Inject(method = "method_31689", at = @At("TAIL"))
    private static void amethyst$lid(class_1937 world, class_2338 pos, class_2680 state, class_2611 enderChest,
            CallbackInfo info) {
        // 1.0F is the fixed float argument to method_11274. The world, pos and state parameters go
        // unused.
        BlockEntityFilter.setOccluded(enderChest, enderChest.method_11274(1.0F));
    }
}

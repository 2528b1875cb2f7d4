/*
 * At the start of class_898.method_3950, which returns a boolean, the x, y and z arguments go to
 * EntityCulling as the camera position. The method is forced to return false when
 * PerformanceModule.shouldCullEntity says so.
 */
package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.feature.PerformanceModule;
import dev.amethyst.client.perf.EntityCulling;

import net.minecraft.class_1297;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Skip drawing entities that are hidden from view
@Mixin(class_898.class)
abstract class EntityCullMixin {
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void amethyst$skipHidden(
            CallbackInfoReturnable<Boolean> returnable,
            @Local(argsOnly = true) class_1297 entity,
            @Local(argsOnly = true, ordinal = 0) double x,
            @Local(argsOnly = true, ordinal = 1) double y,
            @Local(argsOnly = true, ordinal = 2) double z
    ) {
        // This runs before the cull check for every entity, whether or not that entity ends up
        // culled.
        EntityCulling.updateCamera(x, y, z);
        if (PerformanceModule.shouldCullEntity(entity)) {
            // Setting the return value on the cancellable callback skips the vanilla body. When
            // nothing is culled, the original method runs as usual.
            returnable.setReturnValue(false);
        }
    }
}

package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.bench.FpsBench;
import dev.amethyst.client.perf.BlockEntityFilter;
import dev.amethyst.client.perf.EntityCulling;

import net.minecraft.class_2573;
import net.minecraft.class_2586;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips block-entity rendering for block entities that {@link EntityCulling} reports occluded or {@link BlockEntityFilter} draws with the world,
 * and for every {@code class_2573} while {@link FpsBench#skipSpec} is {@code banners}.
 */
@Mixin(class_824.class)
abstract class BlockEntityCullMixin {
    /**
     * At HEAD, so nothing is built for a skipped block entity; callers receive null instead.
     */
    @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true)
    private void amethyst$skipHidden(CallbackInfoReturnable<Object> cir,
                                     @Local(argsOnly = true) class_2586 blockEntity) {
        // && binds tighter than ||, so the banner check is its own case. equals is called on the
        // literal, so a null skipSpec simply fails the check.
        if (EntityCulling.isOccluded(blockEntity) || BlockEntityFilter.isDrawnWithWorld(blockEntity)
                || "banners".equals(FpsBench.skipSpec) && blockEntity instanceof class_2573) {
            cir.setReturnValue(null); // null state == skipped
        }
    }
}

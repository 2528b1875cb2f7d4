package dev.amethyst.client.mixin.version;

import dev.amethyst.client.bench.FpsBench;
import dev.amethyst.client.perf.BlockEntityFilter;

import net.minecraft.class_10529;
import net.minecraft.class_837;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips drawing the sign board for {@link class_837} renderers while the block
 * entity filter is active, or for any renderer when the benchmark skips sign
 * boards.
 */
@Mixin(class_10529.class)
abstract class SignBoardMixin {

    @Inject(method = "method_65825", at = @At("HEAD"), cancellable = true)
    private void amethyst$skipBoard(CallbackInfo ci) {
        // The filter applies only to class_837 renderers. The benchmark skip applies to every
        // renderer.
        boolean culled = (Object) this instanceof class_837
                && BlockEntityFilter.isMaskActive();
        // Calling equals on the literal also works when skipSpec is null.
        if (culled || "sign_boards".equals(FpsBench.skipSpec)) {
            ci.cancel();
        }
    }
}

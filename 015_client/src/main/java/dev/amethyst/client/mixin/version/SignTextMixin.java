package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.PerformanceModule;

import net.minecraft.class_10529;
import net.minecraft.class_11659;
import net.minecraft.class_11971;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips drawing a sign's text when the performance module culls it, judged by
 * the value carried on the render state.
 */
@Mixin(class_10529.class)
abstract class SignTextMixin {

    @Inject(method = "method_65828", at = @At("HEAD"), cancellable = true)
    private void amethyst$farText(class_11971 state, class_4587 pose,
                                  class_11659 orderedRenderCommandQueue, boolean front,
                                  CallbackInfo ci) {
        // The decision rests only on state.field_62673. Text on both sides, front or not, is
        // judged the same way.
        if (PerformanceModule.shouldCullBlockEntity(state.field_62673)) {
            // Cancelling at HEAD skips this text draw entirely.
            ci.cancel();
        }
    }
}

package dev.amethyst.client.mixin;

import dev.amethyst.client.perf.FrameFencer;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Fence each finished frame for the lower input delay option
@Mixin(class_310.class)
abstract class FrameFenceMixin {
    /**
     * At TAIL of method_1523, after the frame has been handed to the window, once per frame.
     */
    @Inject(method = "method_1523", at = @At("TAIL"))
    private void amethyst$fence(CallbackInfo info) {
        FrameFencer.fence();
    }
}

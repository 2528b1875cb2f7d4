/*
 * At HEAD of method_18502, detects a switch from a current class_425 overlay to none, records the
 * "splash_done" launch mark, and calls method_1592 on the client if LaunchMarks reports an exit
 * request.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.launch.LaunchMarks;

import net.minecraft.class_310;
import net.minecraft.class_4071;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the moment the loading overlay is removed, and stops the client there
 * if an exit was requested.
 */
@Mixin(class_310.class)
abstract class OverlayMarkMixin {

    @Inject(method = "method_18502", at = @At("HEAD"))
    private void amethyst$overlayGone(class_4071 overlay, CallbackInfo ci) {
        class_310 client = (class_310) (Object) this;
        // Both checks are needed, because a null argument alone would also match calls made while
        // no class_425 is current.
        if (overlay == null && client.method_18506() instanceof class_425) {
            LaunchMarks.mark("splash_done");
            if (LaunchMarks.exitRequested()) {
                client.method_1592();
            }
        }
    }
}

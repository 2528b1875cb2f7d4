/*
 * Rewrites the double returned by method_3196: the value is narrowed to float, passed through
 * DynamicFov when changingFov is true and then through Zoom.applyFov, and returned widened back to
 * double.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.camera.DynamicFov;
import dev.amethyst.client.feature.camera.Zoom;
import dev.amethyst.client.state.FovState;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
abstract class ZoomFovMixin {

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void amethyst$zoom(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Double> returnable) {
        float fov = ((Double) returnable.getReturnValue()).floatValue();
        // Zoom receives the inverse of changingFov as its flag, and only the true case also goes
        // through DynamicFov first.
        float zoomed = Zoom.applyFov(changingFov ? DynamicFov.apply(fov) : fov, !changingFov);
        if (changingFov) {
            // Only calls with changingFov true store their result, so FovState.current keeps the
            // last such value.
            FovState.current = zoomed;
        }
        returnable.setReturnValue((double) zoomed);
    }
}

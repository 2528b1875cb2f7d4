/*
 * Runs every method_3196 result of class_757 through ZoomCurve.curve. When changingFov is true,
 * the value is first smoothed by FovSmoothing, and the final value is also stored in
 * CameraProjector.fov.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.render.CameraProjector;
import dev.amethyst.client.h.d.FovSmoothing;
import dev.amethyst.client.h.d.ZoomCurve;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
abstract class ZoomFovMixin {

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void amethyst$zoom(class_4184 camera, float tickProgress, boolean changingFov, CallbackInfoReturnable<Float> cir) {
        float value = ZoomCurve.curve(changingFov ? FovSmoothing.smooth(cir.getReturnValue()) : cir.getReturnValue());
        // Only the changingFov path updates CameraProjector.fov, so calls with it false leave the
        // last stored value in place.
        if (changingFov) CameraProjector.fov = value;
        cir.setReturnValue(value);
    }
}

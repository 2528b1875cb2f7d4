package dev.amethyst.client.mixin.version;

import dev.amethyst.client.visual.BobSuppressor;
import dev.amethyst.client.visual.ZoomCurve;
import dev.amethyst.client.waypoint.ZoomState;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the vanilla FOV through {@link ZoomCurve} and then {@link BobSuppressor},
 * publishes the result in {@link ZoomState} and returns it.
 */
@Mixin(Camera.class)
abstract class ZoomFovMixin {

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void amethyst$zoom(float partialTickTime, CallbackInfoReturnable<Float> cir) {
        // Zoom is applied first, so the suppressor works on the zoomed FOV.
        float fov = ZoomCurve.apply(cir.getReturnValue());
        fov = BobSuppressor.suppress(fov);
        // Holds exactly the value the camera gets back.
        ZoomState.fov = fov;
        cir.setReturnValue(fov);
    }
}

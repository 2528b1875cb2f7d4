/*
 * Post-processes the camera's field of view: the FOV module adjusts vanilla's value first, then
 * zoom is applied, and the result is both published to ViewProjector and returned to the camera.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.overlay.FovModule;
import dev.amethyst.client.overlay.ZoomState;
import dev.amethyst.client.minimap.ViewProjector;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
abstract class ZoomFovMixin {

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void amethyst$zoom(float tickDelta, CallbackInfoReturnable<Float> cir) {
        float fov = ZoomState.applyZoom(FovModule.adjustFov(cir.getReturnValue()));
        // Published here so ViewProjector reads the same value the camera renders with this frame.
        ViewProjector.fieldOfView = fov;
        cir.setReturnValue(fov);
    }
}

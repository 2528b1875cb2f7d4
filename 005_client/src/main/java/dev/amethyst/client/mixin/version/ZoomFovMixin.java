/*
 * Post-processes the FOV returned by method_3196. When changingFov is true the value passes
 * through FovChanger.scaleFov first. Every call then passes it through ZoomModule.getFovScale,
 * which is told !changingFov.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.FovChanger;
import dev.amethyst.client.modules.ZoomModule;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the FOV changer and the zoom to the camera FOV. */
@Mixin(class_757.class)
abstract class ZoomFovMixin {

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void amethyst$zoom(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Float> cir) {
        float fov = ZoomModule.getFovScale(changingFov ? FovChanger.scaleFov(cir.getReturnValue())
                : cir.getReturnValue(), !changingFov);
        // publish the FOV the world projection uses.
        if (changingFov) dev.amethyst.client.map.WorldProjector.fov = fov;
        // WorldProjector.fov is written only on changingFov calls, so it tracks that variant and
        // keeps its last value across other calls.
        cir.setReturnValue(fov);
    }
}

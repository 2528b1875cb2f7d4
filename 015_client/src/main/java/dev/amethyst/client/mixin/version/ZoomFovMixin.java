/*
 * Post-processes the double returned by method_3196. The value is narrowed to float and passed
 * through d.a only when changingFov is true. It then goes through n.a with the negated flag, and
 * the result replaces the return value.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.j.d.d;
import dev.amethyst.client.j.d.n;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
abstract class ZoomFovMixin {
    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void amethyst$zoom(class_4184 camera, float tickDelta, boolean changingFov,
            CallbackInfoReturnable<Double> cir) {
        float base = ((Double) cir.getReturnValue()).floatValue();
        float result = n.a(changingFov ? d.a(base) : base, !changingFov);
        // Only the changingFov path stores its result in the static field a of
        // dev.amethyst.client.h.d, so code reading that field sees the last such value.
        if (changingFov) dev.amethyst.client.h.d.a = result;
        cir.setReturnValue((double) result);
    }
}

package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.HitboxHelper;

import net.minecraft.class_10042;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Turns {@link HitboxHelper#active} on while the overlay of an in-range state is picked, so
 * InRangeBodyMixin tints exactly those bodies.
 */
@Mixin(class_922.class)
abstract class InRangeToggleMixin {
    /**
     * Set on every call, so the flag of the state being drawn is the one the return value sees.
     */
    @Inject(method = "method_23622", at = @At("HEAD"))
    private static void amethyst$toggle(class_10042 state, float whiteOverlayProgress, CallbackInfoReturnable<Integer> cir) {
        HitboxHelper.active = ((HitboxHelper.InRangeAccess) state).amethyst$inRange();
    }
}

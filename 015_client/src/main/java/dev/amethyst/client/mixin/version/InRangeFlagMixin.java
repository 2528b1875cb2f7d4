/*
 * Marks each living entity's filled render state with whether HitboxHelper.shouldHighlight picks
 * it, so later rendering reads that flag from the state instead of from the entity.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.HitboxHelper;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Writes the in-range flag onto each living entity's render state once it is filled for the frame.
 */
@Mixin(class_897.class)
abstract class InRangeFlagMixin {
    /**
     * RETURN runs after vanilla has filled the state, so the flag is written onto the state that
     * is returned.
     */
    @Inject(method = "method_62425", at = @At("RETURN"))
    private void amethyst$flag(class_1297 entity, float tickDelta, CallbackInfoReturnable<class_10017> cir) {
        // Non-living entities, and states that do not implement InRangeAccess, are left unflagged.
        if (entity instanceof class_1309 living && cir.getReturnValue() instanceof HitboxHelper.InRangeAccess access) {
            access.amethyst$setInRange(HitboxHelper.shouldHighlight(living));
        }
    }
}

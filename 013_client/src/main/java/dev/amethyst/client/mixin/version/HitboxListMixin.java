package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.amethyst.client.visual.HitboxSettings;

import net.minecraft.class_11631;
import net.minecraft.class_11633;
import net.minecraft.class_2960;
import net.minecraft.class_863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns on the vanilla hitbox entry while {@link HitboxSettings} is enabled and
 * hands its render method to {@link HitboxSettings}.
 */
@Mixin(class_863.class)
abstract class HitboxListMixin {

    /**
     * Set at constructor TAIL, so the hook always points at the most recently built instance and
     * replaces any earlier one.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void amethyst$hook(CallbackInfo ci) {
        // Expose this instance's method_74928 so it can be called from outside.
        HitboxSettings.renderHook = ((class_863) (Object) this)::method_74928;
    }

    @WrapOperation(method = "method_74928",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_11633;method_72772(Lnet/minecraft/class_2960;)Z"))
    private boolean amethyst$show(class_11633 gizmoList, class_2960 kind, Operation<Boolean> original) {
        // The game's own answer comes first. Only the field_61581 kind is forced on, and only
        // while enabled. && binds tighter than ||.
        return original.call(gizmoList, kind)
                || HitboxSettings.isEnabled() && kind.equals(class_11631.field_61581);
    }

}

package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.amethyst.client.modules.Freelook;

import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While {@link Freelook#isFreelooking} is on, the camera takes the freelook rotation instead of the
 * player's, so the view turns while the character keeps facing ahead.
 */
@Mixin(class_4184.class)
abstract class FreelookCameraMixin {
    /**
     * Ordinal 0 is the rotation taken from the focused entity; the third-person flip after it then
     * works on the freelook rotation.
     */
    @WrapOperation(method = "method_19321", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_4184;method_19325(FF)V", ordinal = 0))
    private void amethyst$freelook(class_4184 camera, float yaw, float pitch, Operation<Void> original) {
        if (Freelook.isFreelooking()) {
            original.call(camera, Freelook.getYaw(), Freelook.getPitch());
        } else {
            original.call(camera, yaw, pitch);
        }
    }
}

/*
 * Changes class_756's method_3166 for each item using ShieldState, based on ShieldState.holder,
 * the stack and the class_811 mode. A nonzero tint replaces the class_4597 argument with a
 * ColorTint wrapper, and a nonzero lower amount offsets the class_4587 before drawing. The offset
 * is applied at HEAD and undone at RETURN, and a field records between the two whether it was
 * applied.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.feature.shield.ShieldState;
import dev.amethyst.client.render.ColorTint;

import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_756;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_756.class)
abstract class ShieldRenderMixin {

    /**
     * Set at HEAD and read at RETURN on the same instance, so the two must pair up with no other
     * method_3166 call in between.
     */
    @Unique
    private boolean amethyst$lowered;

    @ModifyVariable(method = "method_3166", at = @At("HEAD"), argsOnly = true)
    private class_4597 amethyst$tint(class_4597 consumers,
                                                        @Local(argsOnly = true) class_1799 stack,
                                                        @Local(argsOnly = true) class_811 mode) {
        int tint = ShieldState.tintColor(ShieldState.holder, stack, mode);
        // A tint of 0 means no change, so the original consumers are passed through as they are.
        return tint == 0 ? consumers : ColorTint.tint(consumers, tint);
    }

    @Inject(method = "method_3166", at = @At("HEAD"))
    private void amethyst$lower(CallbackInfo ci,
                                @Local(argsOnly = true) class_1799 stack,
                                @Local(argsOnly = true) class_811 mode,
                                @Local(argsOnly = true) class_4587 poseStack) {
        float lower = ShieldState.lowerAmount(ShieldState.holder, stack, mode);
        amethyst$lowered = lower != 0f;
        if (amethyst$lowered) {
            poseStack.method_22903();
            // For example, lower 0.25 gives method_46416(0, -0.25, 0), and the method_22903 before
            // it is what the later method_22909 undoes.
            poseStack.method_46416(0f, -lower, 0f);
        }
    }

    @Inject(method = "method_3166", at = @At("RETURN"))
    private void amethyst$lowerEnd(CallbackInfo ci, @Local(argsOnly = true) class_4587 poseStack) {
        // Without this check, a call that applied no offset would still run method_22909 with no
        // matching method_22903.
        if (amethyst$lowered) {
            amethyst$lowered = false;
            poseStack.method_22909();
        }
    }
}

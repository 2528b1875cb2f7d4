/*
 * Adjusts class_4603's totem animation through its countdown field and its render method. After
 * each method_70937 call the countdown drops by extra steps from TotemAnimationModule, the
 * progress argument of method_70939 is multiplied by a speed scale, and the pose is scaled on x
 * and y for the whole render.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.combat.TotemAnimationModule;

import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Totem animation tweaks: a faster countdown, a scaled animation progress and a
 * smaller drawn size.
 */
@Mixin(class_4603.class)
abstract class TotemAnimationMixin {

    @Shadow private int field_59973;
    @Shadow private class_1799 field_59972;

    @Inject(method = "method_70937", at = @At("TAIL"))
    private void amethyst$faster(CallbackInfo ci) {
        if (this.field_59973 > 0) {
            // Math.max clamps at zero, so taking more steps than remain ends the countdown instead
            // of making it negative; for example, 3 left minus 5 steps gives 0.
            this.field_59973 = Math.max(0,
                    this.field_59973 - TotemAnimationModule.takeFrameSteps());
            if (this.field_59973 == 0) {
                this.field_59972 = null;
            }
        }
    }

    /**
     * Scales the animation progress argument before the animation uses it.
     */
    @ModifyVariable(method = "method_70939", at = @At("HEAD"), argsOnly = true)
    private float amethyst$speed(float alpha) {
        return alpha * TotemAnimationModule.getSpeedScale();
    }

    /**
     * Scales the drawn totem inside a push/pop around the whole render method.
     */
    @Inject(method = "method_70939", at = @At("HEAD"))
    private void amethyst$smaller(class_4587 poseStack, float a, class_11659 orderedRenderCommandQueue,
                                  CallbackInfo ci) {
        float scale = TotemAnimationModule.getSizeScale();
        // This push pairs with the pop at RETURN. The z scale stays 1, so only x and y change; for
        // example, a scale of 0.5 halves the drawn width and height.
        poseStack.method_22903();
        poseStack.method_22905(scale, scale, 1f);
    }

    @Inject(method = "method_70939", at = @At("RETURN"))
    private void amethyst$smallerEnd(class_4587 poseStack, float a, class_11659 orderedRenderCommandQueue,
                                     CallbackInfo ci) {
        // Pops the matrix pushed at HEAD, so the caller's pose stack ends as deep as it began.
        poseStack.method_22909();
    }
}

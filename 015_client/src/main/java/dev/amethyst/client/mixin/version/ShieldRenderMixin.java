/*
 * Changes how method_3166 renders, using values computed from its stack and mode arguments. The
 * provider argument may be replaced by one wrapped with a colour. The matrix stack may be pushed
 * and shifted down before the body runs, then popped on return. The amethyst$lowered field carries
 * the push decision from the HEAD hook to the RETURN hook, so each push made here gets exactly one
 * pop.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.b.f;
import dev.amethyst.client.j.a.k;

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
    @Unique private boolean amethyst$lowered;

    @ModifyVariable(method = "method_3166", at = @At("HEAD"), argsOnly = true)
    private class_4597 amethyst$tint(class_4597 provider, @Local(argsOnly = true) class_1799 stack,
            @Local(argsOnly = true) class_811 mode) {
        int color = k.b(k.b, stack, mode);
        // A colour of 0 means no tint, so the original provider is passed through unchanged.
        return color == 0 ? provider : f.a(provider, color);
    }

    @Inject(method = "method_3166", at = @At("HEAD"))
    private void amethyst$lower(CallbackInfo ci, @Local(argsOnly = true) class_1799 stack,
            @Local(argsOnly = true) class_811 mode, @Local(argsOnly = true) class_4587 matrices) {
        float offset = k.a(k.b, stack, mode);
        this.amethyst$lowered = offset != 0.0F;
        // The push comes first so the translation lands on a new pose; the negative offset moves
        // the drawing down along Y, e.g. an offset of 0.2 shifts it by -0.2.
        if (this.amethyst$lowered) {
            matrices.method_22903();
            matrices.method_46416(0.0F, -offset, 0.0F);
        }
    }

    @Inject(method = "method_3166", at = @At("RETURN"))
    private void amethyst$lowerEnd(CallbackInfo ci, @Local(argsOnly = true) class_4587 matrices) {
        if (this.amethyst$lowered) {
            this.amethyst$lowered = false;
            // Clearing the flag and then popping the pose pushed in amethyst$lower keeps pushes
            // and pops balanced on the caller's matrix stack.
            matrices.method_22909();
        }
    }
}

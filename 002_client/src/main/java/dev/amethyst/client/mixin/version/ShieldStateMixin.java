/*
 * Adds per-instance tint and drop fields to class_10444, which ShieldOwnerMixin fills and
 * method_65605 resets. Around method_65604 it publishes the tint in the static
 * ShieldTint.currentTint for ShieldRenderMixin. When the drop is non-zero, it brackets the call
 * with method_22903 and method_22909 on the matrices argument and passes (0, -drop, 0) to
 * method_46416 in between.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.features.combat.ShieldTint;

import net.minecraft.class_10444;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10444.class)
abstract class ShieldStateMixin implements ShieldTint.ShieldTintAccess {

    @Unique
    private int amethyst$tint;

    @Unique
    private float amethyst$drop;

    @Override
    public int amethyst$tint() {
        return amethyst$tint;
    }

    @Override
    public void amethyst$setTint(int tint) {
        this.amethyst$tint = tint;
    }

    @Override
    public void amethyst$setDrop(float drop) {
        this.amethyst$drop = drop;
    }

    /**
     * Zero for both fields is the no-effect state that the render hooks test for.
     */
    @Inject(method = "method_65605", at = @At("TAIL"))
    private void amethyst$clear(CallbackInfo ci) {
        this.amethyst$tint = 0;
        this.amethyst$drop = 0F;
    }

    @Inject(method = "method_65604", at = @At("HEAD"))
    private void amethyst$begin(CallbackInfo ci, @Local(argsOnly = true) class_4587 matrices) {
        ShieldTint.currentTint = this.amethyst$tint;
        if (this.amethyst$drop != 0F) {
            matrices.method_22903();
            matrices.method_46416(0F, -this.amethyst$drop, 0F);
        }
    }

    /**
     * RETURN resets currentTint to 0 so that later renders outside this call are not tinted. The
     * drop check mirrors the one at HEAD, so method_22909 runs only when method_22903 did.
     */
    @Inject(method = "method_65604", at = @At("RETURN"))
    private void amethyst$end(CallbackInfo ci, @Local(argsOnly = true) class_4587 matrices) {
        ShieldTint.currentTint = 0;
        if (this.amethyst$drop != 0F) {
            matrices.method_22909();
        }
    }
}

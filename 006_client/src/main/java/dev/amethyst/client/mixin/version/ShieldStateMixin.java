/*
 * Gives each item render state a tint and a drop distance that other code sets through
 * ShieldTintState.TintAccessor. While submit runs, the tint is published in the static
 * ShieldTintState.currentTint and the pose is moved down by the drop. At return, the static tint
 * goes back to 0 and the pose is restored. Clearing the state zeroes both, so a reused state
 * carries no leftover values.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.amethyst.client.events.ShieldTintState;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * item render state carries a shield tint and a drop offset, both reset when the state is cleared
 */
@Mixin(ItemStackRenderState.class)
abstract class ShieldStateMixin implements ShieldTintState.TintAccessor {
    @Unique private int amethyst$tint;
    @Unique private float amethyst$drop;

    @Override public int amethyst$tint() { return this.amethyst$tint; }
    @Override public void amethyst$setTint(int tint) { this.amethyst$tint = tint; }
    @Override public void amethyst$setDrop(float drop) { this.amethyst$drop = drop; }

    @Inject(method = "clear", at = @At("TAIL"))
    private void amethyst$clear(CallbackInfo ci) {
        this.amethyst$tint = 0;
        this.amethyst$drop = 0.0F;
    }

    // publishes the tint for whatever renders under this submit and lowers the item by the drop
    @Inject(method = "submit", at = @At("HEAD"))
    private void amethyst$begin(CallbackInfo ci, @Local(argsOnly = true) PoseStack poseStack) {
        ShieldTintState.currentTint = this.amethyst$tint;
        // The push happens only for a non-zero drop, and the pop in amethyst$end checks the same
        // field, so the two stay paired as long as the drop is not changed during submit.
        if (this.amethyst$drop != 0.0F) {
            poseStack.pushPose();
            poseStack.translate(0.0F, -this.amethyst$drop, 0.0F);
        }
    }

    @Inject(method = "submit", at = @At("RETURN"))
    private void amethyst$end(CallbackInfo ci, @Local(argsOnly = true) PoseStack poseStack) {
        ShieldTintState.currentTint = 0;
        if (this.amethyst$drop != 0.0F) poseStack.popPose();
    }
}

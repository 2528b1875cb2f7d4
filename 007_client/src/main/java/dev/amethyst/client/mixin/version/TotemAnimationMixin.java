package dev.amethyst.client.mixin.version;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.amethyst.client.feature.overlay.ActivationAnimation;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Speeds up and resizes the item activation (totem) animation. The tick hook drains the remaining
 * activation ticks faster and clears the item once they run out, the partial tick argument is
 * scaled by the speed multiplier, and the render is wrapped in a scaled pose.
 */
@Mixin(ScreenEffectRenderer.class)
abstract class TotemAnimationMixin {
	@Shadow private int itemActivationTicks;
	@Shadow private ItemStack itemActivationItem;

	@Inject(method = "tick", at = @At("TAIL"))
	private void amethyst$faster(CallbackInfo callback) {
		if (this.itemActivationTicks > 0) {
			// Runs at TAIL, after vanilla's own tick, so tickStep is drained on top of it. Clamped
			// so the count never goes below zero.
			this.itemActivationTicks = Math.max(0, this.itemActivationTicks - ActivationAnimation.tickStep());
			if (this.itemActivationTicks == 0) {
				// Drop the item as soon as the extra drain reaches zero.
				this.itemActivationItem = null;
			}
		}
	}

	@ModifyVariable(method = "renderItemActivationAnimation", at = @At("HEAD"), argsOnly = true)
	private float amethyst$speed(float partialTick) {
		// Scales the in-between-tick progress so it keeps pace with the faster drain.
		return partialTick * ActivationAnimation.speedMultiplier();
	}

	@Inject(method = "renderItemActivationAnimation", at = @At("HEAD"))
	private void amethyst$smaller(PoseStack poseStack, float partialTick, SubmitNodeCollector submitNodeCollector, CallbackInfo callback) {
		float scale = ActivationAnimation.scale();
		// Every push here is matched by the pop at RETURN. z stays 1, so only the on-screen size
		// changes.
		poseStack.pushPose();
		poseStack.scale(scale, scale, 1.0F);
	}

	@Inject(method = "renderItemActivationAnimation", at = @At("RETURN"))
	private void amethyst$smallerEnd(PoseStack poseStack, float partialTick, SubmitNodeCollector submitNodeCollector, CallbackInfo callback) {
		poseStack.popPose();
	}
}

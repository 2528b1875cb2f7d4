/*
 * Carries a decision across one renderItem call: the HEAD hook records whether a first-person item
 * held by the local player is a spear, and the RETURN hook pops one pose only in that case. The
 * two hooks must pair within the same call, since the flag is a single field on the renderer.
 */
package dev.amethyst.client.mixin.version;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.amethyst.client.feature.misc.SpearHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shrinks the local player's spear in first person. The spear helper adjusts the pose when it
 * applies, and that pose is popped again once the item has been rendered.
 */
@Mixin(ItemInHandRenderer.class)
abstract class SpearHandMixin {
	/**
	 * Holds the HEAD result until RETURN for this renderer.
	 */
	@Unique private boolean amethyst$spear;

	@Inject(method = "renderItem", at = @At("HEAD"))
	private void amethyst$smaller(LivingEntity livingEntity, ItemStack itemStack, ItemDisplayContext context, PoseStack poseStack,
		SubmitNodeCollector submitNodeCollector, int seed, CallbackInfo callback) {
		// Short-circuit order means SpearHelper.isSpear, and any pose change it makes, runs only
		// for first-person contexts and the local player.
		this.amethyst$spear = (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND)
			&& livingEntity == Minecraft.getInstance().player && SpearHelper.isSpear(poseStack, itemStack);
	}

	@Inject(method = "renderItem", at = @At("RETURN"))
	private void amethyst$smallerEnd(LivingEntity livingEntity, ItemStack itemStack, ItemDisplayContext context, PoseStack poseStack,
		SubmitNodeCollector submitNodeCollector, int seed, CallbackInfo callback) {
		// The flag is cleared before popping, so a later call cannot pop twice.
		if (this.amethyst$spear) {
			this.amethyst$spear = false;
			poseStack.popPose();
		}
	}
}

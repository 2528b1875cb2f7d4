package dev.amethyst.client.mixin.version;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.amethyst.client.system.RawMouse;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the mouse input as batched at the top of each event poll and, while raw mouse handling
 * is active, applies the current raw mouse input option again.
 */
@Mixin(RenderSystem.class)
abstract class RawMousePollMixin {
	@Inject(method = "pollEvents", at = @At("HEAD"))
	private static void amethyst$batchedMouse(CallbackInfo callback) {
		// Set at the start of every poll, before any events are processed.
		RawMouse.batched = true;
		if (RawMouse.active) {
			// The current option is read again on each poll, so a changed setting applies while
			// raw handling is active.
			RawMouse.apply(Minecraft.getInstance().options.rawMouseInput().get());
		}
	}
}

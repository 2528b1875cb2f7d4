package dev.amethyst.client.mixin.version;

import dev.amethyst.client.system.FramerateCap;

import net.minecraft.client.FramerateLimiter;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the frame wait to the framerate cap, which times it with the GLFW clock and event wait
 * timeout. When the cap has handled the wait, vanilla's limiter is skipped.
 */
@Mixin(FramerateLimiter.class)
abstract class PreciseCapMixin {
	@Inject(method = "limitDisplayFPS", at = @At("HEAD"), cancellable = true)
	private static void amethyst$steady(int maxFPS, CallbackInfo callback) {
		// The cap gets the GLFW clock and the timed event wait so it can do the wait itself. A
		// true result cancels vanilla's limiter, so the frame does not wait twice.
		if (FramerateCap.shouldCancel(maxFPS, GLFW::glfwGetTime, GLFW::glfwWaitEventsTimeout)) {
			callback.cancel();
		}
	}
}

package dev.amethyst.client.mixin.version;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.amethyst.client.perf.FrameLimiter;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The steady-cap seam (see {@link dev.amethyst.client.perf.FrameLimiter}): when
 * the limiter handles the frame wait itself, vanilla's
 * {@code RenderSystem.limitDisplayFPS} is skipped.
 */
@Mixin(RenderSystem.class)
abstract class PreciseCapMixin {

    @Inject(method = "limitDisplayFPS", at = @At("HEAD"), cancellable = true)
    private static void amethyst$steady(int maxFramerate, CallbackInfo ci) {
        // limit returns true when it did the wait itself. Vanilla's wait is then cancelled so the
        // frame is not held twice.
        if (FrameLimiter.limit(maxFramerate, GLFW::glfwGetTime, GLFW::glfwWaitEventsTimeout)) {
            ci.cancel();
        }
    }
}

/*
 * Adds three hooks to Minecraft. At the start of onGameLoadFinished it logs a load_done event and
 * notifies the preloader. During construction it stops the window from being shown while instant
 * launch is active. At the head of each runTick it passes the client to InstantLaunch.throttle.
 */
package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.amethyst.client.launch.EventLog;
import dev.amethyst.client.launch.InstantLaunch;
import dev.amethyst.client.launch.Preloader;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Logs the end of loading, keeps the window hidden while instant launch is
 * active, and hands every tick to instant launch.
 */
@Mixin(Minecraft.class)
abstract class MinecraftMixin {

    @Inject(method = "onGameLoadFinished", at = @At("HEAD"))
    private void amethyst$loadFinished(CallbackInfo callback) {
        EventLog.log("load_done");
        Preloader.onLoadFinished();
    }

    /**
     * WrapWithCondition calls glfwShowWindow only when this returns true. remap = false because
     * GLFW is not a game class, and require = 0 tolerates the call's absence.
     */
    @WrapWithCondition(method = "<init>", require = 0, at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/glfw/GLFW;glfwShowWindow(J)V",
            remap = false))
    private boolean amethyst$staysHidden(long window) {
        return !InstantLaunch.isActive();
    }

    @Inject(method = "runTick", at = @At("HEAD"))
    private void amethyst$instantFrame(CallbackInfo callback) {
        // Runs before the tick's own work, so throttle acts first on each runTick.
        InstantLaunch.throttle((Minecraft) (Object) this);
    }
}

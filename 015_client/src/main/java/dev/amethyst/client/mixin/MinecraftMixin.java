/*
 * Ties launch helpers into class_310. At the start of method_51736 a launch mark is recorded and
 * preloading stops. The constructor's glfwShowWindow call is skipped while InstantWindow is
 * active, and InstantWindow.pauseBriefly runs at the start of each method_1523.
 */
package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.amethyst.client.launch.ClassPreloader;
import dev.amethyst.client.launch.InstantWindow;
import dev.amethyst.client.launch.LaunchMarks;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
abstract class MinecraftMixin {
    @Inject(method = "method_51736", at = @At("HEAD"))
    private void amethyst$loadFinished(CallbackInfo info) {
        LaunchMarks.mark("load_done");
        ClassPreloader.stop();
    }

    @WrapWithCondition(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwShowWindow(J)V", remap = false),
            require = 0
    )
    private boolean amethyst$staysHidden(long window) {
        // Returning false skips the call, so the window stays hidden while InstantWindow.isActive
        // is true. require = 0 tolerates a constructor without that call.
        return !InstantWindow.isActive();
    }

    @Inject(method = "method_1523", at = @At("HEAD"))
    private void amethyst$instantFrame(CallbackInfo info) {
        InstantWindow.pauseBriefly((class_310) (Object) this);
    }
}

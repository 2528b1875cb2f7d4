package dev.amethyst.client.mixin.version;

import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.hud3.SprintToggleOverlay;

import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
abstract class KeyboardHandlerMixin {

    @Inject(method = "method_1466", at = @At("HEAD"))
    private void amethyst$key(long windowHandle, int action, class_11908 input, CallbackInfo ci) {
        // Runs at HEAD, before the original method body. Any action other than release counts as
        // held, so repeat events keep the key held.
        HeldKeys.setHeld(class_3675.method_15985(input).method_1441(), action != GLFW.GLFW_RELEASE);
    }

    @Inject(method = "method_1466", at = @At("TAIL"))
    private void amethyst$afterKey(long windowHandle, int action, class_11908 input, CallbackInfo ci) {
        // Skip repeat events.
        if (action == GLFW.GLFW_REPEAT) {
            // A repeat would report the same held state to the overlay a second time.
            return;
        }
        SprintToggleOverlay.onKeyChanged(class_3675.method_15985(input).method_1441(),
                action != GLFW.GLFW_RELEASE);
    }
}

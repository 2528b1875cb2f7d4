package dev.amethyst.client.mixin.version;

import dev.amethyst.client.minimap.KeyTracker;
import dev.amethyst.client.input.KeyState;

import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps {@link KeyState} and {@link KeyTracker} in sync with raw keyboard
 * input.
 */
@Mixin(class_309.class)
abstract class KeyboardHandlerMixin {

    /**
     * Runs before the game's own handling; every action other than release
     * counts as pressed.
     */
    @Inject(method = "method_1466", at = @At("HEAD"))
    private void amethyst$key(long window, int action, class_11908 keyEvent, CallbackInfo ci) {
        // Runs at HEAD, so KeyState already holds the new state while the game handles this key.
        // Repeats count as pressed, so a held key stays true.
        KeyState.set(class_3675.method_15985(keyEvent).method_1441(), action != GLFW.GLFW_RELEASE);
    }

    /**
     * Runs after the game has handled the key; repeats are skipped.
     */
    @Inject(method = "method_1466", at = @At("TAIL"))
    private void amethyst$afterKey(long window, int action, class_11908 keyEvent, CallbackInfo ci) {
        if (action != GLFW.GLFW_REPEAT) {
            // KeyTracker gets one call per press and one per release, after the game has handled
            // the key, since repeats are filtered out.
            KeyTracker.onKey(class_3675.method_15985(keyEvent).method_1441(), action != GLFW.GLFW_RELEASE);
        }
    }

}

package dev.amethyst.client.mixin.version;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.amethyst.client.perf.RawMouseInput;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The batched-mouse seam (see {@link dev.amethyst.client.perf.RawMouseInput}):
 * runs at the start of every event poll and drains the batched input, passing
 * the game's raw mouse input option.
 */
@Mixin(RenderSystem.class)
abstract class RawMousePollMixin {

    @Inject(method = "pollEvents", at = @At("HEAD"))
    private static void amethyst$batchedMouse(CallbackInfo ci) {
        // Set on every poll, even while batching is disabled.
        RawMouseInput.flushRequested = true;
        if (RawMouseInput.enabled) {
            // The raw-input option is read fresh each poll, so a changed setting applies from the
            // next drain.
            RawMouseInput.drain(
                    class_310.method_1551().field_1690.method_41807().method_41753());
        }
    }
}

/*
 * Preloading starts only once class_2966's static method_12851 has returned.
 * ClassPreloader.preloadClasses is called with no arguments, so nothing from the bootstrap is
 * passed on.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.launch.ClassPreloader;

import net.minecraft.class_2966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Start preloading once the game bootstrap has finished
@Mixin(class_2966.class)
abstract class BootstrapMixin {
    /**
     * RETURN places the call before each return instruction of method_12851, so early returns also
     * start preloading.
     */
    @Inject(method = "method_12851", at = @At("RETURN"))
    private static void amethyst$preload(CallbackInfo info) {
        ClassPreloader.preloadClasses();
    }
}

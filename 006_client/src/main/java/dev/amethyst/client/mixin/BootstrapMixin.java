/*
 * Mixin that calls the preloader from the game's static bootstrap method, once that method
 * returns.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.launch.Preloader;

import net.minecraft.server.Bootstrap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the {@link dev.amethyst.client.launch.Preloader} once
 * {@link Bootstrap#bootStrap()} has returned.
 */
@Mixin(Bootstrap.class)
abstract class BootstrapMixin {

    /**
     * At RETURN places the call before the method's return, so preloading sees whatever bootstrap
     * has already set up.
     */
    @Inject(method = "bootStrap", at = @At("RETURN"))
    private static void amethyst$preload(CallbackInfo callback) {
        Preloader.preload();
    }
}

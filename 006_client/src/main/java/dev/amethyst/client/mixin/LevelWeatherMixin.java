/*
 * Intercepts Level.getRainLevel and getThunderLevel at their head and, for client levels only, can
 * return the override's value in place of vanilla's interpolated one.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.visual.WeatherOverride;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the weather override force the client level's rain and thunder
 * levels; a negative override leaves the vanilla value.
 */
@Mixin(Level.class)
abstract class LevelWeatherMixin {

    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void amethyst$rain(float delta, CallbackInfoReturnable<Float> callback) {
        // The target is the shared Level class, so this check keeps server levels on their own
        // vanilla weather.
        if ((Object) this instanceof ClientLevel) {
            float forced = WeatherOverride.rainLevel();
            // Zero is a valid forced value, so 0 clears rain. Only values below zero, such as -1,
            // fall through to vanilla.
            if (forced >= 0) {
                // The forced value ignores delta, so nothing is interpolated between ticks.
                callback.setReturnValue(forced);
            }
        }
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void amethyst$thunder(float delta, CallbackInfoReturnable<Float> callback) {
        if ((Object) this instanceof ClientLevel) {
            float forced = WeatherOverride.thunderLevel();
            if (forced >= 0) {
                callback.setReturnValue(forced);
            }
        }
    }
}

/*
 * Overrides the floats method_8430 and method_8478 return, but only on class_638 instances; any
 * other class_1937 always runs the vanilla code.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.visual.WeatherOverride;

import net.minecraft.class_1937;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
abstract class LevelWeatherMixin {

    // A negative override means the vanilla value is kept.
    @Inject(method = "method_8430", at = @At("HEAD"), cancellable = true)
    private void amethyst$rain(float delta, CallbackInfoReturnable<Float> info) {
        // Setting a return value in this cancellable HEAD hook skips the vanilla computation, so
        // delta is ignored while an override is active.
        if ((Object) this instanceof class_638) {
            float rain = WeatherOverride.rainLevel();
            if (rain >= 0.0f) {
                info.setReturnValue(rain);
            }
        }
    }

    @Inject(method = "method_8478", at = @At("HEAD"), cancellable = true)
    private void amethyst$thunder(float delta, CallbackInfoReturnable<Float> info) {
        if ((Object) this instanceof class_638) {
            float thunder = WeatherOverride.thunderLevel();
            // Same rule as rain: 0.0 is a valid override that forces a zero level, while -1 falls
            // through to vanilla.
            if (thunder >= 0.0f) {
                info.setReturnValue(thunder);
            }
        }
    }
}

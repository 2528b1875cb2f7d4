/*
 * Two float queries on class_1937 are overridden from their start, but only on class_638
 * instances. Each returns the WeatherChangerModule value in place of vanilla's when that value is
 * zero or more.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.modules.WeatherChangerModule;

import net.minecraft.class_1937;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Force the rain and thunder level while the weather changer is on
@Mixin(class_1937.class)
abstract class LevelWeatherMixin {
    @Inject(method = "method_8430", at = @At("HEAD"), cancellable = true)
    private void amethyst$rain(float tickDelta, CallbackInfoReturnable<Float> returnable) {
        // class_1937 is shared by every world type, so non-class_638 instances keep vanilla
        // behaviour.
        if (!((Object) this instanceof class_638)) {
            return;
        }

        float rain = WeatherChangerModule.getRainStrength();
        // A negative value means no override. For example, -1.0F falls through to vanilla, while
        // 0.0F forces the result to zero.
        if (rain >= 0.0F) {
            returnable.setReturnValue(rain);
        }
    }

    @Inject(method = "method_8478", at = @At("HEAD"), cancellable = true)
    private void amethyst$thunder(float tickDelta, CallbackInfoReturnable<Float> returnable) {
        if (!((Object) this instanceof class_638)) {
            return;
        }

        float thunder = WeatherChangerModule.getThunderStrength();
        // Same rule as for rain: any negative thunder strength leaves the original method to
        // compute the value.
        if (thunder >= 0.0F) {
            returnable.setReturnValue(thunder);
        }
    }
}

/*
 * When TimeOverride.override() is non-negative, replaces method_217's result with the start of its
 * 24000-long cycle plus the override; a negative override leaves the result untouched.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.h.d.TimeOverride;

import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_638.class_5271.class)
abstract class TimeOfDayMixin {

    @Inject(method = "method_217", at = @At("RETURN"), cancellable = true)
    private void amethyst$time(CallbackInfoReturnable<Long> cir) {
        long override = TimeOverride.override();
        if (override < 0) return;
        long base = cir.getReturnValueJ();
        // For example, base 50500 with override 6000 gives 50500 - 2500 + 6000 = 54000; floorMod
        // also keeps negative bases on a cycle start.
        cir.setReturnValue(base - Math.floorMod(base, 24000L) + override);
    }
}

package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.Fullbright;

import net.minecraft.class_310;
import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link Fullbright#getBrightnessValue} replace the value of the gamma option as it is read.
 */
@Mixin(class_7172.class)
abstract class FullbrightGammaMixin {
    @Inject(method = "method_41753", at = @At("RETURN"), cancellable = true)
    private void amethyst$gamma(CallbackInfoReturnable<Object> cir) {
        class_310 client = class_310.method_1551();
        // Only the gamma option is touched; field_1690 is null while the options are being built.
        if (client != null && client.field_1690 != null && (Object) this == client.field_1690.method_42473()) {
            cir.setReturnValue(Fullbright.getBrightnessValue(cir.getReturnValue()));
        }
    }
}

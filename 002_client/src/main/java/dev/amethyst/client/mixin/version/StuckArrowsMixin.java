/*
 * Cancels method_22132 of class_4507 before it runs whenever ArrowRenderToggle.shown() is false,
 * so none of that method executes; when it is true the method runs unchanged.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.h.d.ArrowRenderToggle;

import net.minecraft.class_4507;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4507.class)
abstract class StuckArrowsMixin {

    @Inject(method = "method_22132(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_10055;FF)V", at = @At("HEAD"), cancellable = true)
    private void amethyst$hide(CallbackInfo ci) {
        if (!ArrowRenderToggle.shown()) {
            ci.cancel();
        }
    }
}

/*
 * Brackets class_759's method_22976: at its start ShieldState.holder is set to field_1724 of the
 * instance that class_310.method_1551() returns, and on return it is cleared.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.shield.ShieldState;

import net.minecraft.class_310;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
abstract class ShieldHandsMixin {

    @Inject(method = "method_22976", at = @At("HEAD"))
    private void amethyst$holder(CallbackInfo ci) {
        ShieldState.holder = class_310.method_1551().field_1724;
    }

    @Inject(method = "method_22976", at = @At("RETURN"))
    private void amethyst$done(CallbackInfo ci) {
        // With holder back at null, ArmorHideMixin's instanceof check fails, so no armor is hidden
        // after this call.
        ShieldState.holder = null;
    }
}

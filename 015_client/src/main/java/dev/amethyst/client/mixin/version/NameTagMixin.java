/*
 * Runs after the target's boolean check returns and changes a true result to false when
 * PerformanceModule.isNameTagHidden rejects the entity at the distance method_5858 gives from the
 * current camera entity.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.PerformanceModule;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_922.class)
abstract class NameTagMixin {
    @Inject(method = "method_4055(Lnet/minecraft/class_1309;D)Z", at = @At("RETURN"), cancellable = true)
    private void amethyst$farName(class_1309 entity, double distance, CallbackInfoReturnable<Boolean> cir) {
        class_1297 camera = class_310.method_1551().method_1560();
        // Only a true result is overridden, so this can hide a tag but never show one the original
        // check refused; with no camera entity the original result stands.
        if (cir.getReturnValueZ() && camera != null && PerformanceModule.isNameTagHidden(entity, entity.method_5858(camera))) cir.setReturnValue(false);
    }
}

/*
 * Overrides the vanilla name-tag check at its return so the local player's own entity reports true
 * when the ownNameTag option is on and vanilla said no. The result stays as it was when the entity
 * is not both the player and the camera entity, when method_31034 on the options' method_31044
 * holds, when a screen other than class_408 is open, when the auto-jump helper reports true, or
 * when method_5767 or method_5782 holds.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.config.ClientController;
import dev.amethyst.client.util.ClientHelper;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_922.class)
abstract class OwnNameTagMixin {

    @Inject(method = "method_4055(Lnet/minecraft/class_1309;D)Z",
            at = @At("RETURN"), cancellable = true)
    private void amethyst$ownName(class_1309 entity, double distance,
                                  CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() || !ClientController.ownNameTag) return;
        class_310 client = class_310.method_1551();
        if (entity != client.field_1724 || entity != client.method_1560()) return;
        if (client.field_1690.method_31044().method_31034()) return;
        if (ClientHelper.getCurrentScreen() != null
                && !(ClientHelper.getCurrentScreen() instanceof class_408)) return;
        if (ClientHelper.isAutoJump()) return;
        if (entity.method_5767() || entity.method_5782()) return;
        cir.setReturnValue(true);
    }
}

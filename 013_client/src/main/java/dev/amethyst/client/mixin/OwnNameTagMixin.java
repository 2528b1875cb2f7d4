/*
 * Forces the name-tag check in method_4055 to true for the local player when the game answered
 * false, gated by the config flag, camera, open screen, HUD and visibility. The hook runs at
 * RETURN, so the vanilla decision is always computed first, and it only ever turns false into
 * true.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.config.ClientConfig;
import dev.amethyst.client.cosmetics.EntityFilter;
import dev.amethyst.client.util.ClientUtils;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows the local player's own name tag outside first person.
 */
@Mixin(class_922.class)
abstract class OwnNameTagMixin {

    @Inject(method = "method_4055(Lnet/minecraft/class_1309;D)Z",
            at = @At("RETURN"), cancellable = true)
    private void amethyst$ownName(class_1309 entity, double cameraDistanceSq,
                                  CallbackInfoReturnable<Boolean> cir) {
        // A true result is kept as is, and with the option off the vanilla false stands, so this
        // hook can never hide a tag.
        if (cir.getReturnValueZ() || !ClientConfig.showOwnNameTag) {
            return;
        }

        class_310 client = class_310.method_1551();

        // The entity must be both the local player field_1724 and the entity returned by
        // method_1560; if either differs, the vanilla false is kept.
        if (entity == client.field_1724
                && entity == client.method_1560()
                // Not in first person.
                && !client.field_1690.method_31044().method_31034()
                // Only during gameplay or while the chat screen is open.
                && (ClientUtils.getCurrentScreen() == null
                || ClientUtils.getCurrentScreen() instanceof class_408)
                && !ClientUtils.isHudHidden()
                // Invisible players get no tag.
                && !entity.method_5767()
                && !EntityFilter.isHidden(entity)) {
            cir.setReturnValue(true);
        }
    }

}

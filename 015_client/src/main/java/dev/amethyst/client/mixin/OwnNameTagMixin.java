/*
 * A false result of class_922.method_4055 can become true, never the reverse. This happens only
 * when SettingsManager.ownNameTag is on and the entity is the client's own player under every
 * condition checked below.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.helper.ClientHooks;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Show the player's own nametag in third person
@Mixin(class_922.class)
abstract class OwnNameTagMixin {
    @Inject(
            method = "method_4055(Lnet/minecraft/class_1309;D)Z",
            at = @At("RETURN"),
            cancellable = true
    )
    private void amethyst$ownName(class_1309 entity, double distance, CallbackInfoReturnable<Boolean> returnable) {
        // A true vanilla result is kept as is, and with the setting off nothing changes.
        if (returnable.getReturnValueZ() || !SettingsManager.ownNameTag) {
            return;
        }

        class_310 client = class_310.method_1551();
        // All of these must hold: the entity is both field_1724 and method_1560. The perspective
        // from method_31044 fails method_31034. No screen, or only a class_408, is open. The HUD
        // is not hidden. The entity is neither method_5767 nor method_5782.
        if (entity == client.field_1724 && entity == client.method_1560()
                && !client.field_1690.method_31044().method_31034()
                && (ClientHooks.getCurrentScreen() == null || ClientHooks.getCurrentScreen() instanceof class_408)
                && !ClientHooks.isHudHidden() && !entity.method_5767() && !entity.method_5782()) {
            returnable.setReturnValue(true);
        }
    }
}

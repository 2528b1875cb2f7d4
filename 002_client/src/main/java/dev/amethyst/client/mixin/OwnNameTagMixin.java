/*
 * Can force method_4055 of class_922 to return true for the local player's own entity when
 * ModConfig.showOwnNameTag is set, after camera, screen, overlay and visibility checks all pass.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.ui.CameraSource;
import dev.amethyst.client.config.ModConfig;
import dev.amethyst.client.cape.NameTags;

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
                                  CallbackInfoReturnable<Boolean> info) {
        // A vanilla true is kept and with the option off nothing changes, so this hook only ever
        // turns false into true.
        if (info.getReturnValueZ() || !ModConfig.showOwnNameTag) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Both identity checks must hold; an entity equal to only one of field_1724 and
        // method_1560's result is not treated as self.
        boolean self = entity == client.field_1724
                && entity == client.method_1560();
        // Further conditions: method_31034 false, no screen or a class_408 screen, no open
        // overlay, method_5767 false, and NameTags.canShowNametag false.
        if (self
                && !client.field_1690.method_31044().method_31034()
                && (CameraSource.currentScreen() == null
                || CameraSource.currentScreen() instanceof class_408)
                && !CameraSource.isOverlayOpen()
                && !entity.method_5767()
                && !NameTags.canShowNametag(entity)) {
            info.setReturnValue(true);
        }
    }
}

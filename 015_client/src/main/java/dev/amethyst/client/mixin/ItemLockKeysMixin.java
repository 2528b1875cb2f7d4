/*
 * Before class_310.method_1508 runs, pending presses of one key binding are cleared whenever the
 * client player has a locked selected or offhand slot.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.ItemLockModule;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skip key presses that would swap a locked inventory slot
@Mixin(class_310.class)
abstract class ItemLockKeysMixin {
    @Inject(method = "method_1508", at = @At("HEAD"))
    private void amethyst$lockedSwap(CallbackInfo info) {
        class_310 client = (class_310) (Object) this;
        // With no player, or with neither slot locked, key handling runs unchanged.
        if (client.field_1724 == null || !ItemLockModule.isSelectedOrOffhandLocked(client.field_1724)) {
            return;
        }

        // The empty loop calls method_1436 on field_1831 until it returns false, consuming that
        // key's pending presses before the vanilla body runs.
        while (client.field_1690.field_1831.method_1436()) {
        }
    }
}

package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.ItemLockModule;

import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Keep slot clicks away from locked slots before they reach the server
@Mixin(class_636.class)
abstract class ItemLockClickMixin {
    /**
     * At HEAD, so a cancelled click is neither applied locally nor sent.
     */
    @Inject(method = "method_2906", at = @At("HEAD"), cancellable = true)
    private void amethyst$lockedClick(int syncId, int slotId, int button, class_1713 actionType, class_1657 player,
            CallbackInfo info) {
        if (ItemLockModule.shouldCancelClick(slotId, button, actionType.toString(), player)) {
            info.cancel();
        }
    }
}

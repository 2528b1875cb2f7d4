package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.ItemLockModule;

import net.minecraft.class_1657;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Keep the drop key from throwing the held stack of a locked slot
@Mixin(class_746.class)
abstract class ItemLockDropMixin {
    /**
     * Returning false reports that nothing was dropped, so the hand does not swing either.
     */
    @Inject(method = "method_7290", at = @At("HEAD"), cancellable = true)
    private void amethyst$lockedDrop(boolean entireStack, CallbackInfoReturnable<Boolean> returnable) {
        if (ItemLockModule.isHeldSlotLocked((class_1657) (Object) this)) {
            returnable.setReturnValue(false);
        }
    }
}

/*
 * Before Minecraft processes keybinds, drains queued offhand swap clicks while the player's held
 * item is locked, so vanilla's handler never sees them.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.chat2.ItemLock;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Consumes offhand swap key presses while the held item is locked. */
@Mixin(Minecraft.class)
abstract class ItemLockKeysMixin {

    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void amethyst$lockedSwap(CallbackInfo callback) {
        Minecraft mc = (Minecraft) (Object) this;
        if (mc.player != null && ItemLock.isHeldLocked(mc.player)) {
            // consumeClick returns true once per queued press, so looping until it returns false
            // empties every pending press, not just one.
            while (mc.options.keySwapOffhand.consumeClick()) {
                continue;
            }
        }
    }
}

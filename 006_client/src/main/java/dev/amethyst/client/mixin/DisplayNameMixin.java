/*
 * Wraps Player.getDisplayName for client-side players. Badges first decorate the vanilla name, the
 * chat recorder then processes it with the player's UUID, and the result replaces the return
 * value.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.badge.Badges;
import dev.amethyst.client.events.ChatRecorder;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Decorates client players' display names. */
@Mixin(Player.class)
abstract class DisplayNameMixin {
    /**
     * Running at RETURN lets the hook work on the finished vanilla component. cancellable must be
     * set for setReturnValue to be allowed.
     */
    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
    private void amethyst$badge(CallbackInfoReturnable<Component> callback) {
        // Other Player subclasses, such as server-side players, keep the vanilla display name.
        if ((Object) this instanceof AbstractClientPlayer player) {
            callback.setReturnValue(
                    ChatRecorder.withRecordedName(player.getUUID(),
                            Badges.decorate(player.getUUID(), callback.getReturnValue())));
        }
    }
}

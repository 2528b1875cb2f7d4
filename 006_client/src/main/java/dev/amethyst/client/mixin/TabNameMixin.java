/*
 * Wraps each player's tab-list display name with Badges.decorate, keyed by the UUID of the entry's
 * profile.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.social.Badges;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Decorates each tab-list name with the player's badge. */
@Mixin(PlayerTabOverlay.class)
abstract class TabNameMixin {

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void amethyst$badge(PlayerInfo entry, CallbackInfoReturnable<Component> cir) {
        // The name vanilla already built is read from the return value and passed in, so decorate
        // starts from the vanilla text.
        cir.setReturnValue(Badges.decorate(entry.getProfile().id(), cir.getReturnValue()));
    }
}

/*
 * Wraps class_1657.method_5476 for class_742 instances only. The returned class_2561 goes through
 * Badges.withBadge and then TotemPops.decorateName, both keyed by the player's method_5667 value.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.cape.Badges;
import dev.amethyst.client.combat.TotemPops;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Decorate a player's display name with the badge and totem pops
@Mixin(class_1657.class)
abstract class DisplayNameMixin {
    @Inject(method = "method_5476", at = @At("RETURN"), cancellable = true)
    private void amethyst$badge(CallbackInfoReturnable<class_2561> returnable) {
        // The mixin targets class_1657, so its other subclasses keep the vanilla result untouched.
        if (!((Object) this instanceof class_742 player)) {
            return;
        }

        class_2561 name = Badges.withBadge(player.method_5667(), returnable.getReturnValue());
        // The badge is applied first, so the pop decoration wraps the already badged name.
        returnable.setReturnValue(TotemPops.decorateName(player.method_5667(), name));
    }
}

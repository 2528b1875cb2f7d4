/*
 * Post-processes the text method_5476 returns for class_742 players in two stages: Badge.withBadge
 * decorates the vanilla result, then BadgeRenderer.decorateName decorates that, both keyed by the
 * player's method_5667 value.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.cape.Badge;
import dev.amethyst.client.features.combat.BadgeRenderer;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
abstract class DisplayNameMixin {

    @Inject(method = "method_5476", at = @At("RETURN"), cancellable = true)
    private void amethyst$badge(CallbackInfoReturnable<class_2561> info) {
        // The cast through Object is needed to test this class_1657 for the class_742 subtype;
        // other instances keep their original return value.
        if ((Object) this instanceof class_742 player) {
            class_2561 name = Badge.withBadge(player.method_5667(), info.getReturnValue());
            info.setReturnValue(BadgeRenderer.decorateName(player.method_5667(), name));
        }
    }
}

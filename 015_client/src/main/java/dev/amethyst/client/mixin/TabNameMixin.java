/*
 * Rewrites the result of class_355.method_1918 at return, passing Badges.withBadge the entry's
 * profile id from method_2966() and the stock name.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.cape.Badges;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes every tab-list entry name through {@link Badges#withBadge} with the player's profile id.
 */
@Mixin(class_355.class)
abstract class TabNameMixin {
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void amethyst$badge(class_640 info, CallbackInfoReturnable<class_2561> cir) {
        // Applied to every entry, so any choice of which players get a badge is made inside
        // withBadge.
        cir.setReturnValue(Badges.withBadge(info.method_2966().id(), cir.getReturnValue()));
    }
}

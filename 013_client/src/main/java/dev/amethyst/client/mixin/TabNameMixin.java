/*
 * Rewrites the name that method_1918 of class_355 returns for each tab-list entry.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.cosmetics.TabBadges;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes each tab-list name through {@link TabBadges}, keyed by the player's
 * profile id.
 */
@Mixin(class_355.class)
abstract class TabNameMixin {

    @Inject(method = "method_1918",
            at = @At("RETURN"), cancellable = true)
    private void amethyst$badge(class_640 player, CallbackInfoReturnable<class_2561> cir) {
        // Runs at RETURN so withBadge gets the finished name. Its result always replaces the
        // return value, so whatever withBadge returns, even the unchanged text, is what the list
        // shows.
        cir.setReturnValue(TabBadges.withBadge(
                player.method_2966().id(), cir.getReturnValue()));
    }

}

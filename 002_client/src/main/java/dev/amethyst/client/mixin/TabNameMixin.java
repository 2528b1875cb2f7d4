/*
 * Replaces the text method_1918 returns for each class_640 entry with Badge.withBadge applied to
 * it, keyed by the getId() of the entry's method_2966 value, whatever the original text is.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.cape.Badge;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_355.class)
abstract class TabNameMixin {

    @Inject(method = "method_1918",
            at = @At("RETURN"), cancellable = true)
    private void amethyst$badge(class_640 entry, CallbackInfoReturnable<class_2561> info) {
        info.setReturnValue(Badge.withBadge(entry.method_2966().getId(), info.getReturnValue()));
    }
}

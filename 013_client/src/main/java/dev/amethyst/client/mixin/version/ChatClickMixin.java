/*
 * Intercepts method_75825 at HEAD so a chat style's click event reaches LinkFilter before the
 * screen handles it.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.features.chat.LinkFilter;

import net.minecraft.class_2583;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link LinkFilter} take chat click events before the chat screen
 * handles them.
 */
@Mixin(class_408.class)
abstract class ChatClickMixin {

    @Inject(method = "method_75825", at = @At("HEAD"), cancellable = true)
    private void amethyst$click(class_2583 style, boolean allowShiftActions,
                                CallbackInfoReturnable<Boolean> cir) {
        // A null style, or a style whose method_10970 is null, falls through to the game, and so
        // does any click LinkFilter.handleClick declines by returning false.
        if (style != null && style.method_10970() != null
                && LinkFilter.handleClick(style.method_10970())) {
            // Setting the return value cancels at HEAD, so the game's own handling of this click
            // does not run.
            cir.setReturnValue(true);
        }
    }

}

/*
 * The named list-drawing methods of class_350 are cancelled at their start when the instance is a
 * class_521 and ResourcePackScreens reports the pack screen open.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.background.ResourcePackScreens;

import net.minecraft.class_350;
import net.minecraft.class_521;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skip the background and separators of the resource pack lists
@Mixin(class_350.class)
abstract class PackListsMixin {
    /**
     * require = 0 lets the hook apply even when only some of the four method names exist in the
     * target.
     */
    @Inject(
            method = {"method_57715", "method_57713", "extractListBackground", "extractListSeparators"},
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void amethyst$transparent(CallbackInfo info) {
        // Other class_350 lists, and class_521 while no pack screen is open, still run these
        // methods normally.
        if (((Object) this) instanceof class_521 && ResourcePackScreens.isPackScreenOpen()) {
            info.cancel();
        }
    }
}

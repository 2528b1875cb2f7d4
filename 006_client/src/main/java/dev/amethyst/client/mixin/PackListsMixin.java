package dev.amethyst.client.mixin;

import dev.amethyst.client.loading.ResourcePackToggles;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the background and separators of the pack lists when the option is
 * on. Both the render and extract method names are listed; any that do not
 * exist are tolerated.
 */
@Mixin(AbstractSelectionList.class)
abstract class PackListsMixin {

    /**
     * With require = 0, names absent from the running game are skipped rather than failing the
     * mixin.
     */
    @Inject(method = {"renderListBackground", "renderListSeparators",
                      "extractListBackground", "extractListSeparators"},
            at = @At("HEAD"), cancellable = true, require = 0)
    private void amethyst$transparent(CallbackInfo info) {
        // The cast through Object allows the instanceof check against the target class. Other
        // selection lists always keep their background.
        if ((Object) this instanceof TransferableSelectionList
                && ResourcePackToggles.isPackPreviewActive()) {
            info.cancel();
        }
    }
}

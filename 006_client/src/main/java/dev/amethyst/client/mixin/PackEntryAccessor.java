package dev.amethyst.client.mixin;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the pack entry behind a row of the pack list.
 */
@Mixin(TransferableSelectionList.PackEntry.class)
public interface PackEntryAccessor {

    /**
     * Mixin generates this getter. Callers cast a pack row to this interface to read its entry.
     */
    @Accessor("pack")
    PackSelectionModel.Entry amethyst$pack();
}

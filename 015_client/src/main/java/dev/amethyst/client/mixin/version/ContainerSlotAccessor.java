/*
 * Mixin accessor that exposes the container screen's private hovered-slot field so client code can
 * read it.
 */
package dev.amethyst.client.mixin.version;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the hovered slot.
 */
@Mixin(AbstractContainerScreen.class)
public interface ContainerSlotAccessor {
    /**
     * The string must match the target field name exactly, or Mixin fails to apply this accessor.
     */
    @Accessor("hoveredSlot")
    Slot amethyst$hoveredSlot();
}

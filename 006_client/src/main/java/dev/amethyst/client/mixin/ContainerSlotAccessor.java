/*
 * Accessor mixin that exposes a container screen's hovered slot and the pixel position of its
 * top-left corner.
 */
package dev.amethyst.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the hovered slot and the screen's position. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerSlotAccessor {
    @Accessor("hoveredSlot")
    Slot amethyst$hoveredSlot();
    /**
     * leftPos and topPos are the screen's GUI origin, and vanilla slot coordinates are relative to
     * it.
     */
    @Accessor("leftPos")
    int amethyst$leftPos();
    @Accessor("topPos")
    int amethyst$topPos();
}

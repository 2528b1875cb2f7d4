/*
 * Accessor mixin with getter and setter pairs for the mouse handler's accumulated X and Y
 * movement, so other code can read or replace pending deltas.
 */
package dev.amethyst.client.mixin;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read and write access to the accumulated mouse deltas. */
@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {

    /**
     * Both accessors in each pair target the same field, and the setter overwrites the value
     * instead of adding to it.
     */
    @Accessor("accumulatedDX")
    double amethyst$dx();

    @Accessor("accumulatedDX")
    void amethyst$setDx(double dx);

    @Accessor("accumulatedDY")
    double amethyst$dy();

    @Accessor("accumulatedDY")
    void amethyst$setDy(double dy);
}

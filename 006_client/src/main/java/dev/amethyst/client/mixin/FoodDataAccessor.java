/*
 * Accessor mixin that exposes FoodData's private exhaustion level through a getter.
 */
package dev.amethyst.client.mixin;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the food exhaustion level. */
@Mixin(FoodData.class)
public interface FoodDataAccessor {

    /**
     * Returns the raw exhaustion value currently stored.
     */
    @Accessor("exhaustionLevel")
    float amethyst$exhaustion();
}

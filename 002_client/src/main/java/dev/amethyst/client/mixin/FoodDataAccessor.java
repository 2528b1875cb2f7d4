/*
 * Generates a read-only getter for the private float field_7752 of class_1702.
 */
package dev.amethyst.client.mixin;

import net.minecraft.class_1702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1702.class)
public interface FoodDataAccessor {

    @Accessor("field_7752")
    float amethyst$exhaustion();
}

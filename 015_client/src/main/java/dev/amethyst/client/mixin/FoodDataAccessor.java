/*
 * Read access to class_1702's private float field_7752 through an instance cast.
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

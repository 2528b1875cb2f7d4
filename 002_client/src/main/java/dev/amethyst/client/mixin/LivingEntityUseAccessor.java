/*
 * Generates setters for the class_1799 in field_6277 and the int tick count in field_6222 of
 * class_1309; without @Mutable, both target fields must be non-final.
 */
package dev.amethyst.client.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1309.class)
public interface LivingEntityUseAccessor {

    @Accessor("field_6277")
    void amethyst$setUseItem(class_1799 stack);

    @Accessor("field_6222")
    void amethyst$setUseItemRemaining(int ticks);
}

/*
 * Getter and setter pairs for class_312's double fields field_1789 and field_1787. Other code can
 * read and overwrite both values in place.
 */
package dev.amethyst.client.mixin;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_312.class)
public interface MouseHandlerAccessor {
    @Accessor("field_1789")
    double amethyst$dx();

    @Accessor("field_1789")
    void amethyst$setDx(double value);

    @Accessor("field_1787")
    double amethyst$dy();

    @Accessor("field_1787")
    void amethyst$setDy(double value);
}

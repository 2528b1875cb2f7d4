/*
 * Reads field_19129 of the nested class_521.class_4271 type as a class_5369.class_5371.
 */
package dev.amethyst.client.mixin;

import net.minecraft.class_521;
import net.minecraft.class_5369;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_521.class_4271.class)
public interface PackEntryAccessor {
    @Accessor("field_19129")
    class_5369.class_5371 amethyst$pack();
}

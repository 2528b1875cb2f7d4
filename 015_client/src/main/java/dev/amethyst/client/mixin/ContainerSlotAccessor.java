/*
 * Read-only accessors for class_465's field_2787 slot and its int fields field_2776 and
 * field_2800.
 */
package dev.amethyst.client.mixin;

import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_465.class)
public interface ContainerSlotAccessor {
    @Accessor("field_2787")
    class_1735 amethyst$hoveredSlot();

    @Accessor("field_2776")
    int amethyst$leftPos();

    @Accessor("field_2800")
    int amethyst$topPos();
}

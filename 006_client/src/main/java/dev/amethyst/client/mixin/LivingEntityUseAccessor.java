package dev.amethyst.client.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Write access to the item in use and its remaining use time. */
@Mixin(LivingEntity.class)
public interface LivingEntityUseAccessor {

    /**
     * The setters write the fields only. Nothing else on the entity is updated with them.
     */
    @Accessor("useItem")
    void amethyst$setUseItem(ItemStack stack);

    @Accessor("useItemRemaining")
    void amethyst$setUseItemRemaining(int ticks);
}

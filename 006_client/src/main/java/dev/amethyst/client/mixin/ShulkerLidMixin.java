/*
 * After each shulker box tick, passes the box and its current lid progress to BlockEntityFilter;
 * ticks in a level that is not client side are ignored.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.optimize.BlockEntityFilter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes each client-side shulker box's lid progress on after its tick. */
@Mixin(ShulkerBoxBlockEntity.class)
abstract class ShulkerLidMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private static void amethyst$lid(Level level, BlockPos pos, BlockState state,
                                     ShulkerBoxBlockEntity be, CallbackInfo ci) {
        // Keeps the filter fed only from client-side levels.
        if (level.isClientSide()) {
            // A partial tick of 1.0 gives the progress at the end of this tick rather than a value
            // between frames.
            BlockEntityFilter.setRevealed(be, be.getProgress(1.0F));
        }
    }
}

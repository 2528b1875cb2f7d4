/*
 * After each vanilla chest lid animation tick, passes the chest and its current openness to
 * BlockEntityFilter.setRevealed.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.optimize.BlockEntityFilter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports the chest lid's openness after each vanilla lid animation tick. */
@Mixin(ChestBlockEntity.class)
abstract class ChestLidMixin {

    /**
     * TAIL runs after the tick has updated the lid, so the value read is the post-tick state. The
     * handler is static because lidAnimateTick is static.
     */
    @Inject(method = "lidAnimateTick", at = @At("TAIL"))
    private static void amethyst$lid(Level level, BlockPos pos, BlockState state,
            ChestBlockEntity chest, CallbackInfo callback) {
        // A partial tick of 1.0 reads the openness at the current tick instead of blending it with
        // the previous one.
        BlockEntityFilter.setRevealed(chest, chest.getOpenNess(1.0f));
    }
}

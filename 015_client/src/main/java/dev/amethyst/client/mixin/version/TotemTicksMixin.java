/*
 * Speeds up ItemActivation's countdown by taking an extra amount off its ticks after each tick,
 * and clears the stored item once the count hits zero.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.j.a.m;

import net.minecraft.client.player.ItemActivation;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shortens the item activation (totem) animation by counting its ticks down
 * faster.
 */
@Mixin(ItemActivation.class)
abstract class TotemTicksMixin {
    @Shadow
    private int ticks;
    @Shadow
    private ItemStack item;

    /**
     * Runs at TAIL, after the original tick body, so this subtraction comes on top of it.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void amethyst$faster(CallbackInfo info) {
        if (this.ticks > 0) {
            // Clamped so a big step, e.g. 3 minus 5, stops at 0 instead of going negative.
            this.ticks = Math.max(0, this.ticks - m.c());
            if (this.ticks == 0) {
                this.item = null;
            }
        }
    }
}

/*
 * Accessor mixin that exposes the boss health overlay's map of boss bar events, keyed by UUID.
 */
package dev.amethyst.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the boss bar events. */
@Mixin(BossHealthOverlay.class)
public interface BossOverlayAccessor {

    /**
     * Mixin generates this getter for the private events field and returns the overlay's own map.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> amethyst$events();
}

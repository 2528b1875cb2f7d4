/*
 * Stores one boolean per class_10042 instance, written through amethyst$setInRange and read
 * through amethyst$inRange, with no logic of its own.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.modules.HitboxHelper;

import net.minecraft.class_10042;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds the in-range flag to {@code class_10042}, exposed through {@link HitboxHelper.InRangeAccess}.
 */
@Mixin(class_10042.class)
abstract class InRangeStateMixin implements HitboxHelper.InRangeAccess {
    /**
     * Starts false on each new instance and keeps its value until set again.
     */
    @Unique private boolean amethyst$inRange;

    @Override
    public boolean amethyst$inRange() {
        return amethyst$inRange;
    }

    @Override
    public void amethyst$setInRange(boolean inRange) {
        amethyst$inRange = inRange;
    }
}

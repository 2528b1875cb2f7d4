/*
 * Adds two fields to every class_1297 so StateKeeper.StateHolder can keep one state object per
 * entity, together with the owner that stored it.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.perf.StateKeeper;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// Hold a state object and its owner on the entity itself
@Mixin(class_1297.class)
abstract class EntityTurboHolderMixin implements StateKeeper.StateHolder {
    @Unique
    private Object amethyst$state;
    @Unique
    private Object amethyst$stateOwner;

    @Override
    public Object amethyst$state() {
        return this.amethyst$state;
    }

    @Override
    public Object amethyst$stateOwner() {
        return this.amethyst$stateOwner;
    }

    @Override
    public void amethyst$keepState(Object state, Object owner) {
        // Both fields are replaced in one call, so state and owner always come from the same
        // store.
        this.amethyst$state = state;
        this.amethyst$stateOwner = owner;
    }
}

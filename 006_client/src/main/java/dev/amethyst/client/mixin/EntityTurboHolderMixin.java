/*
 * Adds two fields to every Entity so the entity state gate can attach a state object and its owner
 * directly to the entity, through the StateHolder interface.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.optimize.EntityStateGate;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores a per-entity state object together with its owner. */
@Mixin(Entity.class)
abstract class EntityTurboHolderMixin implements EntityStateGate.StateHolder {

    @Unique
    private Object amethyst$state;

    @Unique
    private Object amethyst$stateOwner;

    @Override
    public Object amethyst$state() {
        return amethyst$state;
    }

    @Override
    public Object amethyst$stateOwner() {
        return amethyst$stateOwner;
    }

    @Override
    public void amethyst$keepState(Object state, Object owner) {
        amethyst$state = state;
        amethyst$stateOwner = owner;
    }
}

package dev.amethyst.client.optimize;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;

/**
 * Lets one entity's render state be built once and reused while that entity is the current one.
 */
public final class EntityStateGate {

    private EntityStateGate() {
    }

    /** The entity whose state may be reused. */
    public static Entity currentEntity;

    public static volatile boolean enabled = true;

    @SuppressWarnings("unchecked")
    public static <S> S cachedState(Object renderer, Entity entity, Supplier<S> build) {
        // A cached state is only used for the current entity, and only when it implements
        // StateHolder. Everything else builds afresh on every call.
        if (enabled && entity == currentEntity && entity instanceof StateHolder holder) {
            // The cached state belongs to one renderer. A different renderer, or no state yet,
            // rebuilds it and takes ownership.
            if (holder.amethyst$stateOwner() != renderer || holder.amethyst$state() == null) {
                S state = build.get();
                holder.amethyst$keepState(state, renderer);
                return state;
            }
            return (S) holder.amethyst$state();
        }
        return build.get();
    }

    public interface StateHolder {
        Object amethyst$state();
        Object amethyst$stateOwner();
        void amethyst$keepState(Object state, Object owner);
    }
}

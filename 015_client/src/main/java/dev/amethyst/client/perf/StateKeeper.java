package dev.amethyst.client.perf;

import java.util.function.Supplier;

import net.minecraft.class_1297;

/**
 * Reuses a state built for the kept entity as long as the same owner asks for it.
 *
 * Usage:
 * <pre>
 * EntityState state = StateKeeper.keep(this, entity, () -> {
 *     // builds and returns the state from the live entity fields
 * });
 * </pre>
 */
public final class StateKeeper {
    private StateKeeper() {}

    /** When false, keep() always calls the builder. */
    public static volatile boolean enabled = true;

    /** The only entity whose state is reused. */
    public static class_1297 keptEntity;

    /**
     * Returns the stored state if the entity is the keptEntity, the stateOwner matches and a
     * state is stored; otherwise, for the kept entity, calls the builder, stores the result on
     * {@code entity}, and returns it. Falls through to a plain builder call when disabled, for
     * other entities, or when the entity does not support state storage.
     */
    @SuppressWarnings("unchecked")
    public static <S> S keep(Object stateOwner, class_1297 entity, Supplier<S> builder) {
        // The entity is compared by identity, so only one entity at a time can reuse state.
        if (enabled && entity == keptEntity && entity instanceof StateHolder holder) {
            // The owner is also compared by identity. Two owners alternating on the same entity
            // rebuild and replace the state on every call.
            if (holder.amethyst$stateOwner() == stateOwner && holder.amethyst$state() != null) {
                return (S) holder.amethyst$state();
            }
            // A null result is stored, but it counts as absent, so the builder runs again next
            // time.
            S fresh = builder.get();
            holder.amethyst$keepState(fresh, stateOwner);
            return fresh;
        }
        // The cast is unchecked, so one owner must always request the same state type.
        return builder.get();
    }

    /** Implemented by entity mixins to store the kept state. */
    public interface StateHolder {
        Object amethyst$state();
        Object amethyst$stateOwner();
        void amethyst$keepState(Object state, Object owner);
    }
}

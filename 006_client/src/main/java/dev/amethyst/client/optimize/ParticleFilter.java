/*
 * Decides per spawned particle whether to drop it. Totem, crit-like and explosion-like types each
 * keep a running counter, and only every Nth particle of a group passes. Every particle that
 * reaches the end is also counted against `particleLimit` until `reset` zeroes that count.
 * Fireworks return before any counter or limit is touched.
 */
package dev.amethyst.client.optimize;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Thins out selected particle types and caps the number of particles between resets.
 */
public final class ParticleFilter {

    /**
     * The N in "keep every Nth", e.g. 4 keeps the 4th, 8th, 12th particle; 0 drops the whole group
     * (see `shouldSkip`).
     */
    public static int totemInterval = 1;    // 1 = every, 4 = every 4th

    public static int critInterval = 1;

    public static int explosionInterval = 1;

    public static int particleLimit = 0;    // 0 = unlimited

    /**
     * Counts non-firework particles that passed the type thinning since the last `reset`; it only
     * advances while a limit is set.
     */
    private static int limitCount = 0;

    /**
     * These counters run for the whole session and are not cleared by `reset`.
     */
    private static int totemCounter = 0;
    private static int critCounter = 0;
    private static int explosionCounter = 0;

    private ParticleFilter() {
    }

    public static void reset() {
        limitCount = 0;
    }

    public static boolean shouldCull(ParticleOptions options) {
        ParticleType<?> type = options.getType();

        // Fireworks are never dropped and are not counted toward the limit.
        if (type == ParticleTypes.FIREWORK) {
			return false;
		}

        if (type == ParticleTypes.TOTEM_OF_UNDYING) {
            totemCounter++;
            if (shouldSkip(totemInterval, totemCounter)) return true;
        } else if (type == ParticleTypes.CRIT || type == ParticleTypes.ENCHANTED_HIT
            || type == ParticleTypes.DAMAGE_INDICATOR || type == ParticleTypes.SWEEP_ATTACK) {
            critCounter++;
            if (shouldSkip(critInterval, critCounter)) return true;
        } else if (type == ParticleTypes.EXPLOSION
            || type == ParticleTypes.EXPLOSION_EMITTER
            || type == ParticleTypes.GUST || type == ParticleTypes.SMALL_GUST
            || type == ParticleTypes.GUST_EMITTER_LARGE || type == ParticleTypes.GUST_EMITTER_SMALL
            || type == ParticleTypes.DUST_PILLAR) {
            explosionCounter++;
            if (shouldSkip(explosionInterval, explosionCounter)) return true;
        }

        // Particles already dropped by thinning return before this check, so they do not use up
        // the limit. With a limit of 100, the 101st counted particle and every later one are
        // dropped until `reset`.
        if (particleLimit > 0 && ++limitCount > particleLimit) {
            return true;
        }

        return false;
    }

    private static boolean shouldSkip(int interval, int counter) {
        // Interval 0 skips everything; otherwise a particle passes only when the counter is a
        // multiple of the interval.
        return interval == 0 || counter % interval != 0;
    }

    /**
     * Maps a setting label to an interval: "Fewer" keeps every 4th, "None" keeps none, and any
     * other value keeps all.
     */
    public static int parseLevel(String value) {
        return switch (value) {
            case "Fewer" -> 4;
            case "None" -> 0;
            default -> 1;
        };
    }
}

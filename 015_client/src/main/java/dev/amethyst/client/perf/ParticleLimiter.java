package dev.amethyst.client.perf;

import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;

/** Thins out particles by type and caps how many are added per frame. */
public final class ParticleLimiter {
    public static int primaryInterval = 1;
    public static int secondaryInterval = 1;
    public static int tertiaryInterval = 1;

    /** Per-frame particle ceiling; 0 means unlimited. */
    public static int maxCount;

    /**
     * Counts only particles that survived thinning, since the last reset.
     */
    private static int overflowCount;

    private ParticleLimiter() {
    }

    /** Resets the count checked against the ceiling. */
    public static void reset() {
        overflowCount = 0;
    }

    private static int primaryCounter;
    private static int secondaryCounter;
    private static int tertiaryCounter;

    /** Keeps every n-th particle depending on its type; 1 keeps all, 0 keeps none. */
    public static boolean shouldSkip(class_2394 options) {
        class_2396<?> type = options.method_10295();
        // This type is always kept.
        if (type == class_2398.field_11248) return false;
        if (type == class_2398.field_11220) {
            // Each group has its own counter. With interval 4, counts 4, 8, 12 are kept: every
            // fourth.
            if (shouldThin(primaryInterval, ++primaryCounter)) return true;
        } else if (type == class_2398.field_11205 || type == class_2398.field_11208
                || type == class_2398.field_11209 || type == class_2398.field_11227) {
            if (shouldThin(secondaryInterval, ++secondaryCounter)) return true;
        } else if (type == class_2398.field_11236 || type == class_2398.field_11221
                || type == class_2398.field_47494 || type == class_2398.field_50252
                || type == class_2398.field_49140 || type == class_2398.field_49139
                || type == class_2398.field_50248) {
            if (shouldThin(tertiaryInterval, ++tertiaryCounter)) return true;
        }
        // Total ceiling: past the threshold, every further particle is skipped until reset.
        return maxCount > 0 && ++overflowCount > maxCount;
    }

    /** Every n-th add is kept; an interval of 1 keeps all and 0 keeps none. */
    private static boolean shouldThin(int interval, int counter) {
        return interval == 0 || counter % interval != 0;
    }

    /** Maps a mode name to a thinning interval: none kept, every fourth kept, or all kept. */
    public static int parseMode(String mode) {
        return switch (mode) {
            case "None" -> 0;
            case "Fewer" -> 4;
            default -> 1; // other values keep every particle
        };
    }
}

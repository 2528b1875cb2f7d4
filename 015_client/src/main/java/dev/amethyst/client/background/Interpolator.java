package dev.amethyst.client.background;

import java.util.HashMap;
import java.util.Map;

/** Per-frame value smoothing for the mod's animated UI: each remembered value approaches its target
 * at a fixed speed in real time instead of snapping there, and is read back eased by `easeOut`.
 * Advance `tick` once per frame, then read values with `approach`/`approachFrom`. **/
public final class Interpolator {

    private static final class Smoothed {
        float value;
        long lastFrame;
    }

    /**
     * Entries stay until forget() is called.
     */
    private static final Map<Object, Smoothed> states = new HashMap<>();
    private static long lastNanos = System.nanoTime();
    private static long frame;
    private static float deltaMs;

    private Interpolator() {}

    /** Advance the frame clock. Call once per frame before reading values. **/
    public static void tick() {
        final long now = System.nanoTime();
        // Capped at 100 ms so after a stall a value jumps at most 100 / speedMs.
        deltaMs = Math.min(100f, (now - lastNanos) / 1_000_000f);
        lastNanos = now;
        frame++;
    }

    /** This key's value, moved toward {@code target} and eased. {@code speedMs} is how many
     * milliseconds a change of 1 takes. **/
    public static float approach(Object key, float target, float speedMs) {
        return approachFrom(key, target, speedMs, target);
    }

    /** As {@link #approach}, but a key never seen before starts at {@code initial} instead of at
     * {@code target}. **/
    public static float approachFrom(Object key, float target, float speedMs, float initial) {
        // A new key starts at initial with lastFrame = frame, so it does not move on the frame it
        // is created.
        final Smoothed s = states.computeIfAbsent(key, k -> {
            final Smoothed fresh = new Smoothed();
            fresh.value = initial;
            fresh.lastFrame = frame;
            return fresh;
        });
        // A key read several times in one frame advances only once.
        if (s.lastFrame != frame) {
            s.lastFrame = frame;
            // e.g. a 16 ms frame with speedMs 200 moves the value 0.08.
            final float step = deltaMs / speedMs;
            s.value = s.value < target ? Math.min(target, s.value + step) : Math.max(target, s.value - step);
        }
        // Only the returned value is clamped to 0–1 by easeOut. The stored value follows the
        // target unclamped.
        return easeOut(s.value);
    }

    /** Drop a key's saved state, so its next {@link #approach} starts again from its target. **/
    public static void forget(Object key) {
        states.remove(key);
    }

    /** Ease-out: fast at first, gently settling. **/
    public static float easeOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // e.g. t = 0.5 gives 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}

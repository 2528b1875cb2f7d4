package dev.amethyst.client.gui;

import java.util.HashMap;
import java.util.Map;

/**
 * Frame-rate independent smoothing for menu animation.
 *
 * Each keyed slot slides linearly toward its target by
 * {@code deltaMs / durationMs} per frame, so a full traversal takes about
 * {@code durationMs} of real time at any frame rate. The returned value is
 * eased with a cubic-out curve.
 *
 * Call {@link #tick()} once per frame at the top of the render
 * pipeline. All subsequent {@link #smooth} calls in the same frame
 * reuse the same delta. Use a stable {@code key} object per animation;
 * slots are created lazily.
 */
public final class Smoothing {

    private static final class AnimState {
        float value;
        long lastFrame;
    }

    /**
     * Slots stay until reset. Keys are matched by equals and hashCode.
     */
    private static final Map<Object, AnimState> STATES = new HashMap<>();
    private static long lastNanos = System.nanoTime();
    private static long frame = 0;
    private static float deltaMs = 0f;

    private Smoothing() {}

    /** Call once per render frame, before any {@link #smooth} calls. */
    public static void tick() {
        long now = System.nanoTime();
        // Cap delta at 100ms so a long pause doesn't make animations jump.
        deltaMs = Math.min(100f, (now - lastNanos) / 1_000_000f);
        lastNanos = now;
        frame++;
    }

    /**
     * Advance the slot toward {@code target}, completing the traversal
     * in roughly {@code durationMs} of real time regardless of the
     * frame rate. Returns the easeOutCubic-eased value.
     *
     * A new slot starts at {@code target}; use {@link #smoothTowards}
     * to give it another starting value.
     */
    public static float smooth(Object key, float target, float durationMs) {
        return smoothTowards(key, target, durationMs, target);
    }

    /** Like {@link #smooth}, but a new slot starts at {@code initial}. */
    public static float smoothTowards(Object key, float target, float durationMs, float initial) {
        AnimState state = STATES.computeIfAbsent(key, k -> {
            AnimState s = new AnimState();
            s.value = initial;
            // A new slot is stamped with the current frame, so it doesn't move on the frame it is
            // created.
            s.lastFrame = frame;
            return s;
        });
        // Only advance once per frame, so several reads of the same slot
        // within one frame all get the same eased value.
        if (state.lastFrame != frame) {
            state.lastFrame = frame;
            // Example: a 16 ms frame over 200 ms moves 0.08 per frame. A duration of 0 gives an
            // infinite step, which lands on the target at once.
            float step = deltaMs / durationMs;
            if (state.value < target) {
                state.value = Math.min(target, state.value + step);
            } else {
                state.value = Math.max(target, state.value - step);
            }
        }
        // The slot keeps its raw value, but the eased result is clamped to [0, 1].
        return easeOutCubic(state.value);
    }

    /** Drop the animation slot for {@code key}. */
    public static void reset(Object key) {
        STATES.remove(key);
    }

    /**
     * Example: t = 0.5 gives 1 - 0.125 = 0.875.
     */
    public static float easeOutCubic(float t) {
        t = Math.max(0f, Math.min(1f, t));
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }
}

/*
 * Drives per-key linear animations from a shared frame clock. tick, called once per frame, records
 * the elapsed milliseconds capped at 100 and advances a frame counter. animate and animateTo step
 * each key's stored value toward its target by that delta over the duration, then ease the result.
 * State stays in a static map, keyed by any object, until release removes it.
 */
package dev.amethyst.client.hud;

import java.util.HashMap;
import java.util.Map;

public final class SmoothAnimator {
    private static final class AnimState {
        float value;
        long lastFrame;
    }

    private static final Map<Object, AnimState> states = new HashMap<>();
    private static long lastNanos = System.nanoTime();
    private static long frameCount;
    private static float deltaMs;

    private SmoothAnimator() {}

    public static void tick() {
        long nanoTime = System.nanoTime();
        // The cap means a stall advances a 120 ms animation by at most 100/120 rather than
        // finishing it.
        deltaMs = Math.min(100.0f, (nanoTime - lastNanos) / 1.0E6f);
        lastNanos = nanoTime;
        ++frameCount;
    }

    public static float animate(Object key, float target, float duration) {
        return animateTo(key, target, duration, target);
    }

    public static float animateTo(Object key, float target, float duration, float initial) {
        AnimState s = states.computeIfAbsent(key, k -> {
            AnimState animState = new AnimState();
            animState.value = initial;
            // A new state records the current frame, so it first moves after the next tick.
            animState.lastFrame = frameCount;
            return animState;
        });
        // Advance at most once per frame
        if (s.lastFrame != frameCount) {
            s.lastFrame = frameCount;
            // Linear progress: with deltaMs 16 and duration 120, each frame moves about 0.133, so
            // 0 to 1 takes about 8 frames; the min and max stop at the target without overshoot.
            float step = deltaMs / duration;
            if (s.value < target) {
                s.value = Math.min(target, s.value + step);
            } else {
                s.value = Math.max(target, s.value - step);
            }
        }
        // Easing applies to the returned value only; the stored value stays linear.
        return easeOutCubic(s.value);
    }

    public static void release(Object key) {
        states.remove(key);
    }

    public static float easeOutCubic(float t) {
        float inv = 1.0f - Math.max(0.0f, Math.min(1.0f, t));
        return 1.0f - inv * inv * inv;
    }
}

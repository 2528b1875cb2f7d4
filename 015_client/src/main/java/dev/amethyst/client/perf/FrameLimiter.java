package dev.amethyst.client.perf;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

/**
 * A drift-free frame limiter: each frame's deadline advances by the frame interval, so it does
 * not depend on when the caller checks. Waits coarsely for a bounded time, then fine-tunes with
 * a short spin, so it keeps its accuracy without long, hard-to-predict waits.
 */
public final class FrameLimiter {
    /** How close to the deadline to stop the coarse wait and start the spin. */
    private static final double SPIN_MARGIN = 0.0012;

    private static double lastFrameTime;

    private FrameLimiter() {
    }

    /**
     * Waits until the next frame deadline. The clock returns the current time in seconds; the
     * waiter waits for about the given number of seconds. Applies only while the raised timer
     * resolution is active and battery saving is off.
     *
     * @return true when the limit was applied
     */
    public static boolean limit(int target, DoubleSupplier clock, DoubleConsumer waiter) {
        // Targets from 1 to 259 are limited; 0 and 260 or more run unlimited.
        boolean apply = target > 0 && target < 260 && ResponsivenessBoost.isTimerPeriodActive()
                && !BatteryState.isSaving();
        if (!apply) {
            // Clearing makes the next applied frame reseed its deadline.
            lastFrameTime = 0;
            return false;
        }

        double frameInterval = 1.0 / target;
        double frameTime = clock.getAsDouble();
        double deadline = lastFrameTime + frameInterval;
        /* Reseed on first use and after stalls longer than one interval; otherwise the deadline
           keeps advancing by exactly one interval. */
        if (lastFrameTime == 0 || deadline < frameTime - frameInterval) {
            deadline = frameTime;
        }

        double now;
        while ((now = clock.getAsDouble()) < deadline - SPIN_MARGIN) {
            RawMouseInput.flush(); // drain batched mouse input before each coarse wait
            // The wait stops 1.2 ms early; the spin below covers the rest.
            waiter.accept((deadline - SPIN_MARGIN) - now);
        }
        while ((now = clock.getAsDouble()) < deadline) Thread.onSpinWait();
        // The next deadline is measured from this deadline.
        lastFrameTime = deadline;
        return true;
    }
}

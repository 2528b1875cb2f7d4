package dev.amethyst.client.features;

/**
 * Clicks-per-second counters for two mouse buttons.
 *
 * <p>It keeps the most recent sixty-four timestamps of each button in a ring and counts those within the last second.
 */
public final class CpsTracker {

    /**
     * Timestamps of the most recent left button presses.
     */
    private static final long[] leftClicks = new long[64];

    /**
     * Timestamps of the most recent right button presses.
     */
    private static final long[] rightClicks = new long[64];

    /**
     * Write positions only grow. Masking with 63 maps each one to a slot, wrapping after 64
     * presses. Once the int overflows to negative, the mask still yields 0 to 63.
     */
    private static int leftIndex;
    private static int rightIndex;

    /**
     * Constructor.
     */
    private CpsTracker() {
    }

    /**
     * Records a press of the given button.
     *
     * @param button {@code 0} for the left, {@code 1} for the right; any other button is ignored.
     */
    public static void recordClick(int button) {
        long now = System.currentTimeMillis();
        if (button == 0) {
            // The 65th press overwrites the oldest slot, so more than 64 presses within one second
            // reads as 64.
            leftClicks[leftIndex++ & 63] = now;
        } else if (button == 1) {
            rightClicks[rightIndex++ & 63] = now;
        }
    }

    /**
     * @return Presses of the left button in the last second.
     */
    public static int getLeftCps() {
        return countRecent(leftClicks);
    }

    /**
     * @return Presses of the right button in the last second.
     */
    public static int getRightCps() {
        return countRecent(rightClicks);
    }

    /**
     * Counts the timestamps that are within the last second. The array does not need to be ordered.
     *
     * @param timestamps a ring of millisecond timestamps, with {@code 0} for a slot that has never been used.
     * @return The number of timestamps within the last second.
     */
    private static int countRecent(long[] timestamps) {
        // Unused slots hold 0, far older than the horizon, so they never count. A press exactly
        // 1000 ms ago is excluded.
        long horizon = System.currentTimeMillis() - 1_000;
        int clicks = 0;
        for (long timestamp : timestamps) {
            if (timestamp > horizon) {
                clicks++;
            }
        }
        return clicks;
    }
}

package dev.amethyst.client.hud2;

/** Records mouse clicks and counts clicks in the last second. */
public final class CpsTracker {
    /** Click-timestamp storage for one button. */
    private static final class ClickWindow {
        /**
         * The window is one second in nanoseconds, matching System.nanoTime.
         */
        private static final long WINDOW_NANOS = 1_000_000_000L;

        /**
         * This is a ring buffer: the oldest stamp sits at head and count stamps follow it,
         * wrapping at the array end.
         */
        private long[] timestamps = new long[64];
        private int head;
        private int count;

        /** @param now the current nanotime. */
        synchronized void add(long now) {
            evictOld(now);
            // The stamps are copied oldest-first from head, which unwraps the ring into a doubled
            // array that starts at index 0. For example, 64 live stamps become slots 0 to 63 of a
            // 128-long array.
            if (count == timestamps.length) {
                long[] grown = new long[timestamps.length * 2];
                for (int i = 0; i < count; i++) {
                    grown[i] = timestamps[(head + i) % timestamps.length];
                }
                timestamps = grown;
                head = 0;
            }
            timestamps[(head + count) % timestamps.length] = now;
            count++;
        }

        /** @param now the current nanotime @return clicks in the last second. */
        synchronized int countRecent(long now) {
            // Stale clicks are dropped on read too, so the count falls to 0 after a second with no
            // new clicks.
            evictOld(now);
            return count;
        }

        private void evictOld(long now) {
            // With >=, a click exactly one second old no longer counts. Stamps are in time order,
            // so eviction stops at the first recent one.
            while (count > 0 && now - timestamps[head] >= WINDOW_NANOS) {
                head = (head + 1) % timestamps.length;
                count--;
            }
        }
    }

    private static final ClickWindow leftClicks = new ClickWindow();
    private static final ClickWindow rightClicks = new ClickWindow();

    private CpsTracker() {}

    /** @param button the mouse button code; 0 is left, 1 is right. */
    public static void recordClick(int button) {
        // nanoTime is monotonic, so wall-clock changes cannot add or drop clicks.
        long now = System.nanoTime();
        if (button == 0) {
            leftClicks.add(now);
        }
        else if (button == 1) {
            rightClicks.add(now);
        }
    }

    /** @return left clicks in the last second. */
    public static int getLeftCps() {
        return leftClicks.countRecent(System.nanoTime());
    }

    /** @return right clicks in the last second. */
    public static int getRightCps() {
        return rightClicks.countRecent(System.nanoTime());
    }

    /** @param clicks the left-click count to add */
    public static void recordLeftClicks(int clicks) {
        // All these clicks get nearly the same timestamp and expire together. A count of zero or
        // less records nothing.
        for (int n = 0; n < clicks; n++) {
            recordClick(0);
        }
    }
}

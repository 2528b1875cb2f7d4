package dev.amethyst.client.perf;

import com.sun.jna.Function;
import com.sun.jna.Memory;

import org.slf4j.LoggerFactory;

/** Whether the machine runs on battery power; the power state is probed every 100th call. */
public final class BatteryState {
    private static final boolean onWindows = System.getProperty("os.name", "").startsWith("Windows");
    private static final String batteryOverride = System.getProperty("amethyst.battery", "");

    private static boolean known;
    private static boolean unplugged;
    private static boolean probeFailed;
    private static volatile int activeLevel;
    private static int callCounter;

    /** Overrides battery detection; takes priority when non-null. */
    public static Boolean override;

    private BatteryState() {
    }

    /**
     * Refreshes the power state now and then, keeps the level while enabled and unplugged, and
     * reports whether saving turned on or off.
     */
    public static boolean applyLevel(boolean enabled, int level) {
        // The first call probes, then every 100th. While an override is set, every call refreshes
        // so it takes effect at once.
        if (callCounter++ % 100 == 0 || override != null) refresh();
        int newLevel = enabled && unplugged ? level : 0;
        // True only when saving switches on or off; moving from level 30 to 45 returns false.
        boolean crossed = (newLevel > 0) != (activeLevel > 0);
        activeLevel = newLevel;
        return crossed;
    }

    public static boolean isKnown() {
        return known;
    }

    public static boolean isSaving() {
        return activeLevel > 0;
    }

    /** Caps the given fps to the active level when saving. */
    public static int clampTo(int fps) {
        int level = activeLevel;
        // With level 30, fps 144 gives 30 and fps 20 stays 20. Level 0 never caps.
        return level > 0 && level < fps ? level : fps;
    }

    private static void refresh() {
        if (override != null) {
            known = true;
            unplugged = override;
            return;
        }
        if (!batteryOverride.isEmpty()) {
            known = true;
            unplugged = batteryOverride.equals("on");
            return;
        }
        // A failed probe is never retried. Off Windows, known stays false unless an override
        // applies.
        if (!onWindows || probeFailed) return;
        try {
            Memory status = new Memory(12);
            // A zero return means the call failed, and the previous state is kept.
            if (Function.getFunction("kernel32", "GetSystemPowerStatus").invokeInt(new Object[]{status}) == 0) return;
            // SYSTEM_POWER_STATUS: ACLineStatus at 0, BatteryFlag at 1 (128 no battery, 255 unknown).
            int flag = status.getByte(1) & 0xff;
            known = flag != 128 && flag != 255;
            // Only ACLineStatus 0 (offline) counts as unplugged. Online or unknown counts as
            // plugged in.
            unplugged = known && status.getByte(0) == 0;
        } catch (Throwable t) {
            probeFailed = true;
            LoggerFactory.getLogger("Amethyst").warn("Battery state not available: {}", t.toString());
        }
    }
}

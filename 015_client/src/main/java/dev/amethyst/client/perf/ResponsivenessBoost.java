/*
 * Switches a one-millisecond Windows timer period on and off and sets the process priority class
 * through JNA calls to winmm and kernel32. The static state records what was last applied, so each
 * apply call only makes native calls when the requested state changes. The frame limiter checks
 * isTimerPeriodActive before pacing frames.
 */
package dev.amethyst.client.perf;

import com.sun.jna.Function;
import com.sun.jna.Pointer;

import org.slf4j.LoggerFactory;

/**
 * Raises the Windows timer resolution and sets the process priority class; a below-normal
 * request wins over the others.
 */
public final class ResponsivenessBoost {
    private static final boolean onWindows = System.getProperty("os.name", "").startsWith("Windows");

    private static final int NORMAL_PRIORITY = 0x00000020;
    private static final int BELOW_NORMAL_PRIORITY = 0x00004000;
    private static final int ABOVE_NORMAL_PRIORITY = 0x00008000;

    private static boolean timerPeriodActive;
    private static boolean failed;
    private static int currentPriority;

    private ResponsivenessBoost() {
    }

    public static boolean isTimerPeriodActive() {
        return timerPeriodActive;
    }

    public static void apply(boolean timerRequested, boolean aboveRequested, boolean belowIdle) {
        if (!onWindows || failed) {
            return;
        }

        try {
            boolean timerWanted = timerRequested && !belowIdle;
            // Calling begin or end only on a change keeps each timeBeginPeriod paired with one
            // timeEndPeriod.
            if (timerWanted != timerPeriodActive) {
                Function.getFunction("winmm", timerWanted ? "timeBeginPeriod" : "timeEndPeriod").invokeInt(new Object[]{1});
                timerPeriodActive = timerWanted;
            }

            // The priority is only reset to normal once it has been changed.
            int desiredPriority = belowIdle ? BELOW_NORMAL_PRIORITY
                : aboveRequested ? ABOVE_NORMAL_PRIORITY
                : currentPriority == 0 ? 0 : NORMAL_PRIORITY;
            // Zero means the priority was never changed and nothing is requested. For example, a
            // first call with all flags false makes no priority call.
            if (desiredPriority == 0 || desiredPriority == currentPriority) {
                return;
            }
            Pointer process = Function.getFunction("kernel32", "GetCurrentProcess").invokePointer(new Object[0]);
            Function.getFunction("kernel32", "SetPriorityClass")
                .invokeInt(new Object[]{process, desiredPriority});
            currentPriority = desiredPriority;
        } catch (Throwable t) {
            // After any failure, every later apply returns at once.
            failed = true;
            LoggerFactory.getLogger("Amethyst").warn("Responsiveness settings not available: {}", t.toString());
        }
    }
}

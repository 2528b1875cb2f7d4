package dev.amethyst.client.launch;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Launch stage marks: the time from JVM start to each named stage, printed once per name.
 */
public final class LaunchMarks {

    /** Set by -Damethyst.exitAfterSplash=true: the client stops once the splash overlay is gone. */
    private static final boolean EXIT_AFTER_SPLASH = Boolean.getBoolean("amethyst.exitAfterSplash");

    /** Stage name to milliseconds since JVM start; a name is recorded only the first time. */
    private static final Map<String, Long> marks = new ConcurrentHashMap<>();

    private LaunchMarks() {
    }

    public static void mark(String name) {
        long ms = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime();
        // Callers such as the title screen mark every frame; only the first call counts.
        if (marks.putIfAbsent(name, ms) == null) {
            System.out.println("[amethyst] launch mark " + name + " at " + ms + " ms");
        }
    }

    public static boolean exitRequested() {
        return EXIT_AFTER_SPLASH;
    }
}

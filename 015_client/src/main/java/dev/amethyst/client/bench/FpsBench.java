package dev.amethyst.client.bench;

import dev.amethyst.client.perf.FrameFencer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

/**
 * FPS bench (-Damethyst.fpsbench=true): once a world is open it warms up, samples every HUD frame
 * for a fixed number of ticks, writes amethyst-fpsbench.txt and stops the client.
 * -Damethyst.fpsbench.skip=banners or sign_boards leaves those out of rendering during the run.
 */
public final class FpsBench {

    /** Read by the block-entity and sign-board mixins: "banners", "sign_boards" or null. */
    public static String skipSpec = Boolean.getBoolean("amethyst.fpsbench")
            ? System.getProperty("amethyst.fpsbench.skip") : null;

    /** 5 s of warm-up, then 20 s of samples, at 20 ticks per second. */
    private static final int WARMUP_TICKS = 100;
    private static final int MEASURE_TICKS = 400;

    private static boolean measuring;
    private static int worldTicks;
    private static long lastFrameNanos;
    private static long[] frameNanos = new long[4096];
    private static int frames;

    private FpsBench() {
    }

    public static void start() {
        if (!Boolean.getBoolean("amethyst.fpsbench")) return;
        ClientTickEvents.END_CLIENT_TICK.register(FpsBench::tick);
    }

    /** Called once per HUD frame; records the time since the previous frame while measuring. */
    public static void sampleFrame() {
        if (!measuring) return;
        long now = System.nanoTime();
        if (lastFrameNanos != 0) {
            if (frames == frameNanos.length) frameNanos = Arrays.copyOf(frameNanos, frames * 2);
            frameNanos[frames++] = now - lastFrameNanos;
        }
        lastFrameNanos = now;
    }

    private static void tick(class_310 client) {
        // Counts only ticks with a world open; leaving the world starts the count again.
        if (client.field_1687 == null) {
            worldTicks = 0;
            measuring = false;
            return;
        }
        worldTicks++;
        if (worldTicks == WARMUP_TICKS) {
            measuring = true;
            lastFrameNanos = 0;
            frames = 0;
        } else if (worldTicks == WARMUP_TICKS + MEASURE_TICKS) {
            measuring = false;
            writeResult();
            client.method_1592();
        }
    }

    private static void writeResult() {
        long[] sorted = Arrays.copyOf(frameNanos, frames);
        Arrays.sort(sorted);
        long total = 0;
        for (long n : sorted) total += n;
        double seconds = total / 1e9;
        double avgFps = frames == 0 ? 0 : frames / seconds;
        // 1% low: the average rate over the slowest 1% of frames (at least one).
        int slow = Math.max(1, frames / 100);
        long slowTotal = 0;
        for (int i = frames - slow; i >= 0 && i < frames; i++) slowTotal += sorted[i];
        double lowFps = frames == 0 ? 0 : slow / (slowTotal / 1e9);
        String out = String.format(java.util.Locale.ROOT,
                "frames %d in %.2f s%naverage fps %.1f%n1%% low fps %.1f%nframes pending on the GPU %.2f%nskip %s%n",
                frames, seconds, avgFps, lowFps, FrameFencer.averagePending(), skipSpec == null ? "none" : skipSpec);
        try {
            Files.writeString(Path.of("amethyst-fpsbench.txt"), out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[amethyst] fps bench: " + e);
        }
        System.out.println("[amethyst] fps bench: " + out.replace(System.lineSeparator(), ", "));
    }
}

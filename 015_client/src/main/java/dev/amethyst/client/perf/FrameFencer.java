package dev.amethyst.client.perf;

import static org.lwjgl.opengl.GL32C.GL_ALREADY_SIGNALED;
import static org.lwjgl.opengl.GL32C.GL_CONDITION_SATISFIED;
import static org.lwjgl.opengl.GL32C.GL_SYNC_FLUSH_COMMANDS_BIT;
import static org.lwjgl.opengl.GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE;
import static org.lwjgl.opengl.GL32C.glClientWaitSync;
import static org.lwjgl.opengl.GL32C.glDeleteSync;
import static org.lwjgl.opengl.GL32C.glFenceSync;

import org.lwjgl.opengl.GL;
import org.slf4j.LoggerFactory;

/**
 * Lower input delay: each frame the CPU waits until the GPU finished the previous frame, so a
 * full frame's latency is never queued ahead of the current one.
 */
public final class FrameFencer {
    public static volatile boolean waitForGpu;

    public static final boolean BENCH_ENABLED = Boolean.getBoolean("amethyst.fpsbench");

    private static final long WAIT_TIMEOUT_NS = 100_000_000L;

    /**
     * A ring of fence handles: head is the oldest, and count of them are live.
     */
    private static final long[] fences = new long[8];
    private static int head;
    private static int count;
    private static boolean failed;

    private static long frames;
    private static long pendingTotal;

    private FrameFencer() {
    }

    /** Call once per frame. */
    public static void fence() {
        if (failed || !(waitForGpu || BENCH_ENABLED)) return;
        try {
            // Throws when no GL context is current on this thread.
            GL.getCapabilities();

            while (count > 0) {
                long sync = fences[head];
                // A zero timeout only polls. Fences are released oldest first, stopping at the
                // first unsignalled one.
                int status = glClientWaitSync(sync, 0, 0);
                if (status == GL_ALREADY_SIGNALED || status == GL_CONDITION_SATISFIED) {
                    glDeleteSync(sync);
                    head = (head + 1) % fences.length;
                    count--;
                } else {
                    break;
                }
            }

            frames++;
            // Counts the fences still unsignalled at this frame; averagePending divides this by
            // frames.
            pendingTotal += count;

            // With all 8 slots in use, the oldest is dropped without waiting.
            if (count == fences.length) {
                glDeleteSync(fences[head]);
                head = (head + 1) % fences.length;
                count--;
            }
            // Goes into the slot after the newest.
            fences[(head + count) % fences.length] = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            count++;

            if (waitForGpu) {
                // Waits on every older fence, leaving only the new one. Each wait is capped at 100
                // ms, and the fence is deleted even on timeout.
                while (count > 1) {
                    long sync = fences[head];
                    glClientWaitSync(sync, GL_SYNC_FLUSH_COMMANDS_BIT, WAIT_TIMEOUT_NS);
                    glDeleteSync(sync);
                    head = (head + 1) % fences.length;
                    count--;
                }
            }
        } catch (Throwable t) {
            // Any failure, including no current context, turns fencing off for the rest of the
            // session.
            failed = true;
            LoggerFactory.getLogger("Amethyst").info("Lower input delay not available here: {}", t.toString());
        }
    }

    /** Average frames still on the GPU when fenced; -1 before the first frame. */
    public static double averagePending() {
        return frames == 0 ? -1 : (double) pendingTotal / frames;
    }
}

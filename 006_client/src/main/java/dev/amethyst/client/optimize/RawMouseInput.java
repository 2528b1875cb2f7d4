package dev.amethyst.client.optimize;

import com.sun.jna.Function;
import com.sun.jna.Memory;

import dev.amethyst.client.mixin.MouseHandlerAccessor;

import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

/**
 * Windows-only: reads mouse motion through {@code GetRawInputBuffer} and adds it to the mouse
 * handler's accumulated movement while the mouse is grabbed.
 *
 * <p>Turns itself off for the rest of the session when it sees non-mouse or absolute-mouse raw
 * input, or when the native call is not available.
 */
public final class RawMouseInput {

    private static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

    private static final int BUFFER_SIZE = 16 * 1024;

    /** Size of the raw input header passed to GetRawInputBuffer. */
    private static final int HEADER_SIZE = 24;

    private RawMouseInput() {
    }

    public static boolean active = false;

    public static long totalEvents;

    private static boolean disabled;

    private static Function getRawInputBuffer;
    private static Memory dataBuffer;
    private static Memory sizeBuffer;

    /**
     * Requests a drain from {@link #flushIfPending()}.
     */
    public static volatile boolean flushPending;

    /** Grab state passed to the last {@link #drainRawInput(boolean)} call. */
    private static boolean lastGrabbed;

    public static void flushIfPending() {
        if (!flushPending || !active) return;
        drainRawInput(lastGrabbed);
    }

    /**
     * Drains the raw input buffer and adds the summed relative motion to the mouse handler.
     */
    public static void drainRawInput(boolean grabbed) {
        // Recorded before any early return, so flushIfPending() always reuses the caller's latest
        // grab state.
        lastGrabbed = grabbed;
        if (disabled) return;

        if (!isWindows || !grabbed) return;

        var minecraft = Minecraft.getInstance();
        if (minecraft.mouseHandler == null || !minecraft.mouseHandler.isMouseGrabbed()) return;
        try {
            if (getRawInputBuffer == null) {
                // Resolved once and kept. A missing export throws, and the catch below then turns
                // the feature off.
                getRawInputBuffer = Function.getFunction("user32", "GetRawInputBuffer");
                dataBuffer = new Memory(BUFFER_SIZE);
                sizeBuffer = new Memory(4);
            }

            int dx = 0;
            int dy = 0;

            while (true) {
                // The size argument is in/out, so it is set again before every call.
                sizeBuffer.setInt(0, BUFFER_SIZE);

                int count = getRawInputBuffer.invokeInt(new Object[]{dataBuffer, sizeBuffer, HEADER_SIZE});
                // A zero count means the buffer is drained, and a negative count is an error.
                // Either one ends the loop.
                if (count <= 0) break;

                // The return value is the number of events read.
                long offset = 0;
                for (int i = 0; i < count; i++) {
                    int type = dataBuffer.getInt(offset);
                    // The mouse flags are the first field after the header. Only bit 0 is tested,
                    // so sign extension of the short does not matter.
                    int flags = dataBuffer.getShort(offset + 24);

                    // Bit 1 of the mouse flags marks absolute movement.
                    if (type != 0 || (flags & 1) != 0) {
                        // Non-mouse or absolute input would spoil the sum: stop for good.
                        disabled = true;
                        LoggerFactory.getLogger("Amethyst").info("Batched mouse input off: {} input seen",
                                type != 0 ? "non-mouse raw" : "absolute mouse");
                        // Motion already summed from this batch is still applied.
                        break;
                    }

                    // The X and Y motion sit 12 and 16 bytes into the mouse data.
                    dx += dataBuffer.getInt(offset + 24 + 12);
                    dy += dataBuffer.getInt(offset + 24 + 16);

                    long size = dataBuffer.getInt(offset + 4);
                    // Example: a 44-byte record at offset 0 moves the offset to 48.
                    offset = (offset + size + 7) & ~7L; // records are aligned to 8 bytes
                }

                totalEvents += count;
                if (disabled) break;
            }

            // Motion read while the window is inactive is drained and thrown away.
            if ((dx != 0 || dy != 0) && minecraft.isWindowActive()) {
                var handler = (MouseHandlerAccessor) minecraft.mouseHandler;
                handler.amethyst$setDx(handler.amethyst$dx() + dx);
                handler.amethyst$setDy(handler.amethyst$dy() + dy);
            }
        } catch (Throwable t) {
            // Any failure, including native link errors, turns the feature off for the session.
            disabled = true;
            LoggerFactory.getLogger("Amethyst").warn("Batched mouse input not available: {}", t.toString());
        }
    }

}

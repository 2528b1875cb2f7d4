package dev.amethyst.client.perf;

import com.sun.jna.Function;
import com.sun.jna.Memory;

import dev.amethyst.client.mixin.MouseHandlerAccessor;

import net.minecraft.class_310;

import org.slf4j.LoggerFactory;

/** Reads batched raw mouse input on Windows with GetRawInputBuffer. */
public final class RawMouseInput {
    private static final boolean onWindows = System.getProperty("os.name", "").startsWith("Windows");

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int HEADER_SIZE = 24; // sizeof RAWINPUTHEADER on 64-bit Windows
    // Record layout on 64-bit Windows: RAWINPUTHEADER dwType at 0, dwSize at 4, data from 24;
    // RAWMOUSE usFlags at 0, lLastX at 12, lLastY at 16.
    public static volatile boolean enabled;

    /** Must be set, together with enabled, for flush() to drain. */
    public static boolean flushRequested;

    /** Raw input records read so far. */
    public static long eventCount;

    /** Set after unexpected input or a failure; draining stops for good. */
    private static boolean disabled;

    private static Function rawInputFn;
    private static Memory buffer;
    private static Memory sizeBuffer;

    /** Last value passed to drain, reused by flush. */
    private static boolean grabbed;

    private RawMouseInput() {
    }

    /** Drains with the last passed grab state when enabled and requested. */
    public static void flush() {
        if (enabled && flushRequested) {
            drain(grabbed);
        }
    }

    /** Adds queued raw mouse records to the mouse handler's delta. */
    public static void drain(boolean grabbedNow) {
        grabbed = grabbedNow;
        // The grab state is stored even on early return, so flush uses the latest value.
        if (disabled || !onWindows || !grabbedNow) return;
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1729 == null || !minecraft.field_1729.method_1613()) return;

        try {
            // The function and buffers are created once and reused for later drains.
            if (rawInputFn == null) {
                rawInputFn = Function.getFunction("user32", "GetRawInputBuffer");
                buffer = new Memory(BUFFER_SIZE);
                sizeBuffer = new Memory(4);
            }

            int dx = 0;
            int dy = 0;
            while (true) {
                sizeBuffer.setInt(0, BUFFER_SIZE); // buffer size in bytes
                int records = rawInputFn.invokeInt(new Object[]{buffer, sizeBuffer, HEADER_SIZE});
                // Zero means the queue is empty; a negative count means failure. Either ends the
                // loop, which otherwise repeats until the queue is empty.
                if (records <= 0) break;
                long offset = 0;
                for (int i = 0; i < records; i++) {
                    // Type 0 is mouse input, and usFlags bit 0 marks absolute movement. Either
                    // condition turns draining off for good; deltas already summed are still
                    // applied.
                    if (buffer.getInt(offset) != 0
                            || (buffer.getShort(offset + HEADER_SIZE) & 1) != 0) {
                        disabled = true;
                        LoggerFactory.getLogger("Amethyst").info(
                                "Batched mouse input off: {} input seen",
                                buffer.getInt(offset) != 0 ? "non-mouse raw" : "absolute mouse");
                        // The rest of the batch is not read, but all of its records are still
                        // added to eventCount.
                        break;
                    }
                    dx += buffer.getInt(offset + HEADER_SIZE + 12);
                    dy += buffer.getInt(offset + HEADER_SIZE + 16);
                    // A dwSize of 44 gives next offset 48; 48 stays 48.
                    offset = (offset + buffer.getInt(offset + 4) + 7) & ~7L; // dwSize, 8-byte aligned
                }
                eventCount += records;
                if (disabled) break;
            }

            // Deltas are added to what the handler already holds rather than replacing it.
            if ((dx != 0 || dy != 0) && minecraft.method_1569()) {
                MouseHandlerAccessor handler = (MouseHandlerAccessor) minecraft.field_1729;
                handler.amethyst$setDx(handler.amethyst$dx() + dx);
                handler.amethyst$setDy(handler.amethyst$dy() + dy);
            }
        } catch (Throwable t) {
            // Any failure turns draining off for good.
            disabled = true;
            LoggerFactory.getLogger("Amethyst").warn("Batched mouse input not available: {}", t.toString());
        }
    }
}

package dev.amethyst.client.perf;

import dev.amethyst.client.helper.ClientHooks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2573;
import net.minecraft.class_2586;
import net.minecraft.class_2618;
import net.minecraft.class_2627;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Tracks which block entities of the types selected by the filter flags are reported
 * occluded. A position that becomes visible again is held back for a short delay before it
 * is shown. Turning the filter on or off reloads the world renderer.
 */
public final class BlockEntityFilter {
    /**
     * A position shown again after being hidden stays undrawn for this long.
     */
    private static final long REHIDE_DELAY_MS = 150L;

    public static final int FILTER_FIRST = 1 << 0;
    public static final int FILTER_SECOND = 1 << 1;
    public static final int FILTER_THIRD = 1 << 2;
    public static final int FILTER_FOURTH = 1 << 3;
    public static final int FILTER_FIFTH = 1 << 4;

    private static volatile boolean extraFilter;

    /** Bits selecting which block entity types the filter handles. */
    public static volatile int filterFlags;
    public static volatile boolean featureEnabled;

    private static volatile boolean active;
    private static final Set<Long> hiddenPositions = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Long> restoreTimes = new ConcurrentHashMap<>();
    private static Object lastWorld;

    private BlockEntityFilter() {
    }

    /** Clears the state on a world change and reloads the world renderer when the filter turns on or off. */
    public static void updateState(boolean enabled) {
        class_638 currentWorld = class_310.method_1551().field_1687;
        // This is an identity check, so leaving a world (null) also clears the state.
        if (currentWorld != lastWorld) {
            lastWorld = currentWorld;
            hiddenPositions.clear();
            restoreTimes.clear();
        }
        
        boolean next = enabled && featureEnabled;
        if (next != active) {
            active = next;
            // Positions recorded under the old on/off state are dropped when it flips.
            hiddenPositions.clear();
            restoreTimes.clear();
            if (class_310.method_1551().field_1687 != null) {
                ClientHooks.reloadWorldRenderer();
            }
        }
    }

    public static boolean isActive() {
        return active;
    }

    /** Turns the extra filter on when FILTER_FIFTH is set too; reloads the renderer on change while active. */
    public static void setExtraFilter(boolean enable) {
        // The extra filter needs FILTER_FIFTH too. Clearing that bit later has no effect until
        // this is called again.
        boolean value = enable && (filterFlags & FILTER_FIFTH) != 0;
        if (value != extraFilter) {
            extraFilter = value;
            if (active && class_310.method_1551().field_1687 != null) {
                ClientHooks.reloadWorldRenderer();
            }
        }
    }

    public static boolean isExtraFilterActive() {
        return active && extraFilter;
    }

    public static boolean isMaskActive() {
        return active && (filterFlags & FILTER_FOURTH) != 0;
    }

    public static boolean isVisible(class_2338 pos) {
        // Returns false while inactive, unlike a position that is merely not hidden.
        return active && !hiddenPositions.contains(pos.method_10063());
    }

    /**
     * Whether this block entity is handled by the filter and currently drawn with the world
     * instead of one by one: its type is selected, it is not hidden, and its reappear delay has
     * passed.
     */
    public static boolean isDrawnWithWorld(class_2586 blockEntity) {
        if (!active) {
            return false;
        }
        int flags = filterFlags;
        // FILTER_THIRD tests the block of the entity's state, not the entity class. FILTER_FOURTH
        // is not read here.
        boolean enabled =
                (blockEntity instanceof class_2618 && (flags & FILTER_FIRST) != 0)
                        || (blockEntity instanceof class_2627 && (flags & FILTER_SECOND) != 0)
                        || ((flags & FILTER_THIRD) != 0 && blockEntity.method_11010().method_26204() instanceof class_2244)
                        || (extraFilter && blockEntity instanceof class_2573);
        if (!enabled) {
            return false;
        }

        long key = blockEntity.method_11016().method_10063();
        if (hiddenPositions.contains(key)) {
            return false;
        }
        Long reappearAt = restoreTimes.get(key);
        if (reappearAt != null) {
            if (System.currentTimeMillis() < reappearAt) {
                return false;
            }
            // An expired delay is removed on the first check after it passes.
            restoreTimes.remove(key);
        }
        return true;
    }

    /** Records a result above zero as hidden, anything else as shown, and refreshes the block on a change. */
    public static void setOccluded(class_2586 blockEntity, float result) {
        if (!active) {
            return;
        }
        long key = blockEntity.method_11016().method_10063();
        // Zero, negative and NaN results all count as shown.
        boolean hide = result > 0.0F;
        // add and remove return false when nothing changed, so the block is refreshed only on a
        // real change.
        if (hide && hiddenPositions.add(key)) {
            // Hiding again cancels any pending reappear delay.
            restoreTimes.remove(key);
            refreshBlock(blockEntity.method_11016());
        } else if (!hide && hiddenPositions.remove(key)) {
            // Shown at 1000 ms means isDrawnWithWorld stays false until 1150 ms.
            restoreTimes.put(key, System.currentTimeMillis() + REHIDE_DELAY_MS);
            refreshBlock(blockEntity.method_11016());
        }
    }

    private static void refreshBlock(class_2338 pos) {
        if (class_310.method_1551().field_1687 != null) {
            ClientHooks.refreshBlock(pos);
        }
    }

    public static int hiddenCount() {
        return hiddenPositions.size();
    }
}

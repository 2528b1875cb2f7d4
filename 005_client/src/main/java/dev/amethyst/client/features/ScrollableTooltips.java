package dev.amethyst.client.features;

import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/**
 * Lets long item tooltips be scrolled with the mouse wheel. {@link #scroll}
 * feeds a pixel offset from the wheel, and {@link #getScrollOffset} hands it to
 * the tooltip renderer.
 */
public final class ScrollableTooltips extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "scrollable_tooltips", "Scrollable tooltips",
            "Scroll long item tooltips with the mouse wheel.",
            Category.UTILITY, false, true);

    /** Pixels scrolled per wheel notch. */
    private static final int SCROLL_PER_NOTCH = 12;

    /** The object the offset currently applies to - a new one resets the scroll. */
    private static Object lastTarget;

    /**
     * A single static offset shared by every tooltip. It is never clamped here, so it can grow
     * without limit in either direction.
     */
    private static int scrollOffset;

    public ScrollableTooltips() {
        super(INFO);
    }

    public static boolean isModuleActive() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.peekModule() != null && entry.peekModule().isActive();
    }

    /**
     * Wheel input while a tooltip is showing. Returns whether the wheel was
     * used for scrolling.
     */
    public static boolean scroll(Object target, double delta) {
        if (!isModuleActive() || target == null) {
            return false;
        }
        // Targets compare by identity, so an equal but newly built object still resets the offset.
        if (target != lastTarget) {
            scrollOffset = 0;
            lastTarget = target;
        }
        // Each call moves one notch whatever the size of delta. A delta of 0 counts as downward
        // (-12).
        scrollOffset += delta > 0 ? SCROLL_PER_NOTCH : -SCROLL_PER_NOTCH;
        return true;
    }

    /** The scroll offset for {@code target}; a new target starts at 0. */
    public static int getScrollOffset(Object target) {
        if (!isModuleActive()) {
            return 0;
        }
        // Reading also resets on a new target, so a new tooltip starts at 0 before any wheel
        // input.
        if (target != lastTarget) {
            scrollOffset = 0;
            lastTarget = target;
        }
        return scrollOffset;
    }

}

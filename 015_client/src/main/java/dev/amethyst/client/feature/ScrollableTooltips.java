package dev.amethyst.client.feature;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/** Scroll through long item tooltips with the mouse wheel instead of having them run off screen. */
public final class ScrollableTooltips extends Module {

	public static final ModuleInfo INFO = new ModuleInfo("scrollable_tooltips",
			"Scrollable tooltips", "Scroll long item tooltips with the mouse wheel.",
			ModuleCategory.UTILITY, false, true);

	private static final int SCROLL_SPEED = 12;
	/**
	 * A single shared offset that follows one tooltip at a time, compared by identity.
	 */
	private static int scrollOffset = 0;
	private static Object lastTooltip = null;

	public ScrollableTooltips() {
		super(INFO);
	}

	public static boolean isActive2() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
		return entry != null && entry.getExistingModule() != null && entry.getExistingModule().isActive();
	}

	/** Returns the scroll offset for {@code tooltip}; it starts again at 0 when the tooltip changes. */
	public static int getScrollOffset(Object tooltip) {
		if (!isActive2()) return 0;
		// Identity comparison, so a new tooltip object resets to 0 even with the same content.
		if (tooltip != lastTooltip) {
			scrollOffset = 0;
			lastTooltip = tooltip;
		}
		return scrollOffset;
	}

	/** Scrolls {@code tooltip} by one step. Returns true if the scroll was used. */
	public static boolean scroll(Object tooltip, double amount) {
		if (!isActive2() || tooltip == null) return false;
		if (tooltip != lastTooltip) {
			scrollOffset = 0;
			lastTooltip = tooltip;
		}
		// Only the sign counts: each step is 12, and an amount of 0 moves by -12. The offset is
		// not bounded here.
		scrollOffset += amount > 0 ? SCROLL_SPEED : -SCROLL_SPEED;
		return true;
	}
}

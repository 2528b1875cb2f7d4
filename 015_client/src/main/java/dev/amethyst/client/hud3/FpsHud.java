/*
 * Shows the frame rate in one of three styles and, when enabled, the bytes the calling thread
 * allocates per second in whole MiB. currentText reuses its string until the frame rate, the
 * style-and-toggle key or a fresh allocation sample changes. updateAllocationRate signals a new
 * sample by resetting lastFps. Allocation is read through the com.sun.management thread bean, on
 * whichever thread calls currentText.
 */
package dev.amethyst.client.hud3;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;

/**
 * The frame rate, with an optional second figure for how much memory the
 * render thread allocates each second.
 */
public final class FpsHud extends HudElement2 {

    public static final ModuleInfo INFO =
            new ModuleInfo("fps", "FPS", "Frames per second.", ModuleCategory.HUD, false, true);

    private final ChoiceSetting style = addSetting(
            new ChoiceSetting("style", "Style", "120 FPS", "120 FPS", "FPS: 120", "120"));
    private final BooleanSetting showAllocation = addSetting(
            new BooleanSetting("allocation", "Show memory use per second", false));

    public FpsHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 4);
    }

    private int lastFps = -1;
    private String lastStyle;
    private String text;

    /** Reports the bytes allocated by the calling thread. */
    private static final ThreadMXBean THREAD_BEAN =
            (ThreadMXBean) ManagementFactory.getThreadMXBean();
    private long lastNanos;
    /**
     * −1 means there is no baseline yet: the first sample only records a starting total.
     */
    private long lastBytes = -1;
    private long bytesPerSecond;

    /** Bytes allocated per second on this thread, re-sampled at most once a second. */
    private long updateAllocationRate() {
        long now = System.nanoTime();
        if (now - lastNanos >= 1_000_000_000L) {
            long total = THREAD_BEAN.getCurrentThreadAllocatedBytes();
            if (lastBytes >= 0) {
                // The byte difference scaled to one second: 150 MiB over 1.25 s gives 157286400 ×
                // 1e9 / 1250000000 = 125829120 bytes, shown as 120 MB/s.
                bytesPerSecond = (total - lastBytes) * 1_000_000_000L / (now - lastNanos);
            }
            lastBytes = total;
            lastNanos = now;
            // Forces currentText to rebuild so the new rate appears even when the frame rate is
            // unchanged.
            lastFps = -1;
        }
        return bytesPerSecond;
    }

    /** Rebuilds the text only when the frame rate or style changed, or a new allocation sample came in. */
    private String currentText() {
        int fps = class_310.method_1551().method_47599();
        // Turning the figure off drops the baseline, so after it is turned back on the rate reads
        // 0 until two samples a second apart exist.
        if (showAllocation.booleanValue()) updateAllocationRate();
        else { lastBytes = -1; bytesPerSecond = 0; }
        // The key joins the style and the toggle, for example 120 FPStrue, so a change to either
        // one rebuilds the text.
        if (fps == lastFps && (style.getValue() + showAllocation.booleanValue()).equals(lastStyle)) return text;
        lastFps = fps;
        lastStyle = style.getValue() + showAllocation.booleanValue();
        String main = switch (style.getValue()) {
            case "FPS: 120" -> "FPS: " + fps;
            case "120" -> String.valueOf(fps);
            // Covers the 120 FPS choice and any other value.
            default -> fps + " FPS";
        };
        text = showAllocation.booleanValue()
                ? main + "  " + (bytesPerSecond / (1024 * 1024)) + " MB/s" : main;
        return text;
    }

    @Override
    public int getWidth() {
        return Math.max(48, class_310.method_1551().field_1772.method_1727(currentText()) + 10);
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void renderContent(DrawContext context, boolean editing) {
        renderTextCentered(context, currentText(), getWidth(), getHeight());
    }
}

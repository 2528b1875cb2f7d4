package dev.amethyst.client.visual;

import dev.amethyst.client.config.ChoiceSetting;
import dev.amethyst.client.config.DoubleSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

// Lets you see the sky at a different time of day, without touching what the server
// actually sets it to.
public final class TimeChangerModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "time_changer",
            "Time changer",
            "See the sky at any time of day. Only on your screen.",
            Category.VIEW, false, false);

    private final ChoiceSetting presetSetting = registerSetting(new ChoiceSetting(
            "preset", "Time", "Noon", "Morning", "Noon", "Sunset", "Midnight",
            "Custom"));
    /**
     * The range 0 to 23999 covers one 24000-tick day.
     */
    private final DoubleSetting customSetting = (DoubleSetting) registerSetting(new DoubleSetting(
            "custom", "Custom time", 6000, 0, 23999, 100, " ticks"))
            .visibleWhen(() -> presetSetting.isSelected("Custom"));

    public TimeChangerModule() {
        super(INFO);
    }

    // Returns the time of day to show, or -1 when the module is off.
    public static long getTimeOfDay() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        // -1 is outside the 0 to 23999 range a time can take, so callers can tell "off" apart from
        // any real time.
        if (entry == null || entry.getModule() == null || !entry.getModule().isActive()) {
            return -1;
        }
        TimeChangerModule module = (TimeChangerModule) entry.getModule();
        // Noon, and any name not listed, falls through to 6000.
        return switch (module.presetSetting.getSelected()) {
            case "Morning" -> 1000;
            case "Sunset" -> 12500;
            case "Midnight" -> 18000;
            case "Custom" -> module.customSetting.getIntValue();
            default -> 6000; // Noon
        };
    }
}

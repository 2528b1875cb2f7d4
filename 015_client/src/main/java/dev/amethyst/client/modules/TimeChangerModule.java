/*
 * Lets the shown time of day be replaced with a preset or a custom value. `getOverrideTime`
 * returns -1 when the module is off, so callers can tell "no override" apart from any real time
 * value.
 */
package dev.amethyst.client.modules;

import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/** Client-only time override. */
public final class TimeChangerModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
        "time_changer", "Time changer",
        "See the sky at any time of day. Only on your screen.",
        ModuleCategory.WORLD, false, false);

    /**
     * "Noon" is both the default and a listed choice. In `getOverrideTime` it falls through to the
     * default branch.
     */
    private final ChoiceSetting presetSetting = addComponent(new ChoiceSetting("preset", "Time", "Noon", "Morning", "Noon", "Sunset", "Midnight", "Custom"));
    /**
     * Shown only while the preset is "Custom". The 0 to 23999 range, stepped by 100, matches the
     * values `getOverrideTime` can return.
     */
    private final DoubleSetting customSetting = (DoubleSetting) addComponent(new DoubleSetting("custom", "Custom time", 6000, 0, 23999, 100, " ticks"))
        .visibleIf((BooleanSupplier) () -> presetSetting.matches("Custom"));

    public TimeChangerModule() {
        super(INFO);
    }

    /** -1 when off; otherwise the time (world time of day) to show. */
    public static long getOverrideTime() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        // Each of these checks leads to -1: no entry, no module created yet, or an inactive
        // module.
        if (entry == null || entry.getExistingModule() == null || !entry.getExistingModule().isActive()) {
            return -1;
        }
        TimeChangerModule module = (TimeChangerModule) entry.getExistingModule();
        // Any value not listed here, including "Noon", yields 6000, the same as the custom
        // setting's default.
        return switch (module.presetSetting.getValue()) {
            case "Morning" -> 1000;
            case "Sunset" -> 12500;
            case "Midnight" -> 18000;
            // Uses the rounded value, so a fractional custom setting still produces a whole
            // `long`.
            case "Custom" -> module.customSetting.roundedValue();
            default -> 6000;
        };
    }
}

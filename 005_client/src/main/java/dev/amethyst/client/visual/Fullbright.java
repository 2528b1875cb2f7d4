/*
 * Offers static hooks for rendering code. Each finds the active instance through ModuleRegistry
 * and falls back to the caller's value, or false, when the module is off or missing.
 */
package dev.amethyst.client.visual;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

public final class Fullbright extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("fullbright", "Fullbright", "See in the dark: brightness far past Minecraft's maximum, without night vision's blue tint.", Category.VIEW, false, false);

    private final Settings.DoubleSetting brightnessSlider = registerSetting(new Settings.DoubleSetting("brightness", "Brightness", 1500, 100, 1500, 50, "%"));
    private final Settings.BooleanSetting noDarknessToggle = registerSetting(new Settings.BooleanSetting("no_darkness", "Remove the Darkness effect's pulsing", true));

    public Fullbright() {
        super(INFO);
    }

    private static Fullbright getActive() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.peekModule() != null && entry.peekModule().isActive() ? (Fullbright) entry.peekModule() : null;
    }

    /** The chosen brightness as a Double fraction while the module is on, else the value passed in. */
    public static Object adjustBrightness(Object vanillaBrightness) {
        Fullbright fullbright = getActive();
        // The slider percentage becomes a boxed Double fraction, so 1500 yields 15.0. The Object
        // type lets the caller's own value pass back untouched.
        return fullbright == null ? vanillaBrightness : fullbright.brightnessSlider.getDoubleValue() / 100.0;
    }

    /** Whether the Darkness effect's pulsing is to be removed. */
    public static boolean isDarknessRemoved() {
        Fullbright fullbright = getActive();
        return fullbright != null && fullbright.noDarknessToggle.getValue();
    }
}

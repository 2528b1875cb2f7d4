/*
 * Replaces the shown rain and thunder strength while the module is active. Both getters return -1
 * when it is off, so callers can tell "no override" apart from a clear sky at 0.
 */
package dev.amethyst.client.modules;

import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/** Client-only weather override. */
public final class WeatherChangerModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
        "weather_changer", "Weather changer",
        "See clear skies, rain or a storm, whatever the server says. Only on your screen.",
        ModuleCategory.WORLD, false, false);

    /**
     * Default and first choice are both "Clear". The getters test only for "Clear" and "Thunder".
     */
    private final ChoiceSetting weatherSetting = addComponent(new ChoiceSetting("weather", "Weather", "Clear", "Clear", "Rain", "Thunder"));

    public WeatherChangerModule() {
        super(INFO);
    }

    /**
     * Null when there is no entry, no module created yet, or the module is inactive.
     */
    private static WeatherChangerModule getActive() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry == null || entry.getExistingModule() == null || !entry.getExistingModule().isActive()
            ? null : (WeatherChangerModule) entry.getExistingModule();
    }

    /** -1 when off; otherwise 0 or 1. */
    public static float getRainStrength() {
        WeatherChangerModule weather = getActive();
        if (weather == null) return -1;
        // Anything other than "Clear" counts as full rain, so "Thunder" also rains at strength 1.
        return weather.weatherSetting.matches("Clear") ? 0 : 1;
    }

    public static float getThunderStrength() {
        WeatherChangerModule weather = getActive();
        if (weather == null) return -1;
        // Only "Thunder" gives 1. "Rain" and "Clear" both give 0.
        return weather.weatherSetting.matches("Thunder") ? 1 : 0;
    }
}

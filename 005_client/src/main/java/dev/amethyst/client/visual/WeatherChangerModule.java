package dev.amethyst.client.visual;

import dev.amethyst.client.config.ChoiceSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

// Shows clear skies, rain or a storm regardless of the server's weather, only on
// this client.
public final class WeatherChangerModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "weather_changer",
            "Weather changer",
            "See clear skies, rain or a storm, whatever the server says. "
                    + "Only on your screen.",
            Category.VIEW, false, false);

    private final ChoiceSetting weatherSetting = registerSetting(new ChoiceSetting(
            "weather", "Weather", "Clear", "Clear", "Rain", "Thunder"));

    public WeatherChangerModule() {
        super(INFO);
    }

    private static WeatherChangerModule activeInstance() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        // Null when the registry has no entry, the entry has no module, or the module is inactive.
        return entry != null && entry.getModule() != null && entry.getModule().isActive()
                ? (WeatherChangerModule) entry.getModule()
                : null;
    }

    // Anything below zero means: leave the weather untouched. Otherwise the rain
    // level to show: 0 when clear, 1 for rain and thunder.
    public static float getClearness() {
        WeatherChangerModule module = activeInstance();
        // Rain and Thunder both give a rain level of 1; only the thunder level below tells them
        // apart.
        return module == null ? -1 : module.weatherSetting.isSelected("Clear") ? 0 : 1;
    }

    // Thunder level to show: 1 for thunder, otherwise 0; -1 when the module is off.
    public static float getThunderness() {
        WeatherChangerModule module = activeInstance();
        // For example, Thunder gives 1 here and 1 from getClearness, while Rain gives 0 here and 1
        // there.
        return module == null ? -1
                : module.weatherSetting.isSelected("Thunder") ? 1 : 0;
    }
}

package dev.amethyst.client.modules;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/**
 * Fullbright: while active, a brightness factor taken from the brightness
 * percentage is handed out in place of the stored value, and the Darkness
 * effect's pulsing can be removed.
 */
public final class Fullbright extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("fullbright", "Fullbright",
            "See in the dark: brightness far past Minecraft's maximum, without night vision's blue tint.",
            ModuleCategory.VISUALS, false, false);

    private final DoubleSetting brightness = addComponent(new DoubleSetting("brightness",
            "Brightness", 1500, 100, 1500, 50, "%"));
    private final BooleanSetting noDarkness = addComponent(new BooleanSetting("no_darkness",
            "Remove the Darkness effect's pulsing", true));

    public Fullbright() {
        super(INFO);
    }

    /**
     * Null when the module is absent, not built or inactive; both accessors then leave the game's
     * own behaviour alone.
     */
    private static Fullbright activeFullbright() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return (entry == null || entry.getExistingModule() == null || !entry.getExistingModule().isActive()) ? null : (Fullbright) entry.getExistingModule();
    }

    /**
     * While active, the brightness percentage as a factor (1500% gives 15.0);
     * otherwise the stored value untouched.
     */
    public static Object getBrightnessValue(Object storedValue) {
        Fullbright instance = activeFullbright();
        // A boxed Double replaces the option value: 100% gives 1.0 and 1500% gives 15.0.
        return instance == null ? storedValue : (Object) (instance.brightness.doubleValue() / 100.0);
    }

    public static boolean isNoDarkness() {
        Fullbright instance = activeFullbright();
        // False while inactive, so the Darkness pulsing is then left as it is.
        return instance != null && instance.noDarkness.booleanValue();
    }
}

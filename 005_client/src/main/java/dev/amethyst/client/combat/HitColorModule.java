package dev.amethyst.client.combat;

import dev.amethyst.client.config.Settings.ColorSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/**
 * "Hit colour": changes the red flash on entities you hit. The effective
 * colour is exposed statically and falls back to the default whenever the
 * module is off.
 */
public final class HitColorModule extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("hit_color", "Hit colour",
        "Change the red flash on entities you hit.", Category.COMBAT, true, false);

    /** What an entity's hit flash looks like when the module is off. */
    public static final int DEFAULT_COLOR = 0xB2FF0000;

    private final ColorSetting colorSetting = registerSetting(new ColorSetting("color",
        "Flash colour", 0xB29A5CF0));

    /** Run when the effective colour changes. */
    public static Runnable onChange = () -> {
    };

    /**
     * The last colour refreshColor saw. Starting at the default means the first refresh runs
     * onChange only if the colour differs.
     */
    private static int currentColor = DEFAULT_COLOR;

    public HitColorModule() {
        super(INFO);
    }

    /** Current effective ARGB flash colour. */
    public static int getCurrentColor() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        // Uses peekModule, so asking for the colour never creates the instance. Without an
        // instance, or while it is inactive, the default colour is returned.
        if (entry == null || entry.peekModule() == null || !entry.peekModule().isActive()) {
            return DEFAULT_COLOR;
        }
        // This cast relies on the entry registered under INFO's id producing a HitColorModule.
        return ((HitColorModule) entry.peekModule()).colorSetting.getIntValue();
    }

    /** Recomputes the effective colour and runs {@link #onChange} if it changed. */
    public static void refreshColor() {
        // getCurrentColor reads live state, and onChange runs only when the value actually differs
        // from the last refresh.
        int newColor = getCurrentColor();
        if (newColor != currentColor) {
            currentColor = newColor;
            onChange.run();
        }
    }
}

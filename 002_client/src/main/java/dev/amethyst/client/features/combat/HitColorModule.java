package dev.amethyst.client.features.combat;

import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/**
 * Changes the colour of the flash on entities that have just been hurt. This module renders nothing itself: its
 * {@link #getColor()} is read by the rendering code, and {@link #refresh()} notifies {@link #onColorChanged} when
 * the colour changes.
 */
public final class HitColorModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("hit_color", "Hit colour",
            "Change the red flash on entities you hit.", Category.COMBAT, true, false);

    /**
     * The colour used while the module is not active.
     */
    public static final int DEFAULT_COLOR = 0xB2FF0000;

    private final ColorSetting colorSetting =
            addSetting(new ColorSetting("color", "Flash colour", 0xB29A5CF0));

    /**
     * Listener run by {@link #refresh()} when the colour changes.
     */
    public static Runnable onColorChanged = () -> {};

    /**
     * The last colour it reported, so that {@link #refresh()} can tell a change from a repeat.
     */
    private static int currentColor = DEFAULT_COLOR;

    public HitColorModule() {
        super(INFO);
    }

    /**
     * @return The colour a hurt entity should be drawn with: the setting's colour while the module is active,
     *         otherwise {@link #DEFAULT_COLOR}.
     */
    public static int getColor() {
        ModuleRegistry.ModuleEntry entry = ModuleRegistry.get(INFO.id());
        // Falls back to DEFAULT_COLOR when the module is unregistered, not yet constructed or
        // inactive. This lookup never constructs it.
        if (entry == null || entry.getInstance() == null || !entry.getInstance().isActive()) {
            return DEFAULT_COLOR;
        }
        return ((HitColorModule) entry.getInstance()).colorSetting.getValue();
    }

    /**
     * Runs {@link #onColorChanged} if the colour differs from the last one seen.
     */
    public static void refresh() {
        int color = getColor();
        // The listener runs only on an actual change, including the switch back to DEFAULT_COLOR
        // when the module turns off. currentColor starts at DEFAULT_COLOR, so refreshing while
        // inactive fires nothing.
        if (color != currentColor) {
            currentColor = color;
            onColorChanged.run();
        }
    }
}

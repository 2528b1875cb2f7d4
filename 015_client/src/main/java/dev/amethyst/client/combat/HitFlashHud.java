package dev.amethyst.client.combat;

import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.modules.HitboxHelper;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

/** Lets the player change the colour of the flash on entities they hit. */
public final class HitFlashHud extends Module {
    public static final ModuleInfo descriptor = new ModuleInfo(
            "hit_color", "Hit colour",
            "Change the red flash on entities you hit.", ModuleCategory.PVP, true, false);

    /**
     * This colour is returned whenever the module is missing or not active.
     */
    public static final int DEFAULT_COLOR = 0xB2FF0000;

    private final ColorSetting flashColour =
            addComponent(new ColorSetting("color", "Flash colour", 0xB29A5CF0));

    /** Run when the combined flash and hitbox colour changes. */
    public static Runnable onChange = () -> {};

    private static int lastColor = DEFAULT_COLOR;

    public HitFlashHud() {
        super(descriptor);
    }

    /** @return the chosen flash colour, or the default when the module is not active. */
    public static int getColor() {
        // This reads the registry's existing instance. If none has been created, the default is
        // returned.
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(HitFlashHud.descriptor.id());
        if (entry != null && entry.getExistingModule() != null && entry.getExistingModule().isActive()) {
            return ((HitFlashHud) entry.getExistingModule()).flashColour.intValue();
        }
        return DEFAULT_COLOR;
    }

    /** Runs {@link #onChange} when the flash or hitbox colour differs from the last check. */
    public static void update() {
        // Both colours are folded into one int so a single comparison detects a change in either.
        // The multiplication wraps on overflow.
        int c = getColor() * 31 + HitboxHelper.getReachColour();
        if (c != lastColor) {
            lastColor = c;
            onChange.run();
        }
    }
}

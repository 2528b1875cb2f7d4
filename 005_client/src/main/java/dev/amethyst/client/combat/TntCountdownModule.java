package dev.amethyst.client.combat;

import java.util.Locale;

import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import net.minecraft.class_2561;

/**
 * Shows the seconds left above lit TNT; the text comes from {@link #formatCountdown}.
 */
public final class TntCountdownModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("tnt_countdown", "TNT countdown",
            "Seconds left above lit TNT.", Category.COMBAT, true, false);

    public TntCountdownModule() {
        super(INFO);
    }

    /**
     * Seconds left for a fuse given in ticks, with one decimal, coloured green, orange or red
     * by the time left. Null while the module is off.
     */
    public static class_2561 formatCountdown(float ticksLeft) {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        if (entry == null || entry.peekModule() == null || !entry.peekModule().isActive()) {
            return null;
        }
        // Negative fuses clamp to 0. At 20 ticks per second, 50 ticks gives 2.5 s. Exactly 2 s is
        // already orange and exactly 1 s is red.
        float seconds = Math.max(0f, ticksLeft) / 20f;
        int color = seconds > 2f ? 0x46C784
                : seconds > 1f ? 0xE3A24A
                : 0xEC5A52;
        // Locale.ROOT keeps the decimal point a dot in every language.
        return class_2561.method_43470(String.format(Locale.ROOT, "%.1f", seconds)).method_54663(color);
    }
}

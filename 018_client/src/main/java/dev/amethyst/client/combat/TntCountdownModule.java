package dev.amethyst.client.combat;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;

/**
 * Shows the seconds left above primed TNT.
 *
 * <p>Supplies the formatted text, or null when the module is off.
 */
public final class TntCountdownModule extends Module {

  public static final ModuleInfo info =
      new ModuleInfo(
          "tnt_countdown",
          "TNT countdown",
          "Seconds left above lit TNT.",
          ModuleCategory.COMBAT,
          true,
          false);

  public TntCountdownModule() { super(info); }

  /** Formatted seconds for a remaining-ticks fuse, or null when the module is off. */
  public static Component formatCountdown(float remainingTicks) {
    ModuleManager.ModuleEntry entry = ModuleManager.get(info.id());
    if (entry == null || entry.module() == null || !entry.module().isOn()) return null;
    // 20 ticks per second; a negative fuse shows as 0.0. For example, 50 ticks gives 2.5, shown
    // green.
    float seconds = Math.max(0.0f, remainingTicks) / 20.0f;
    // Above 2 s is green, above 1 s amber, and 1 s or less red.
    int colour = seconds > 2.0f ? 0x46C784 : (seconds > 1.0f ? 0xE3A24A : 0xEC5A52);
    // Locale.ROOT keeps the decimal point a dot in every locale.
    return Component.literal(String.format(Locale.ROOT, "%.1f", seconds)).withColor(colour);
  }
}

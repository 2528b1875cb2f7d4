package dev.amethyst.client.cape;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import dev.amethyst.client.render.CameraSource;
import dev.amethyst.client.config.ModConfig;
import dev.amethyst.client.online.CapeProvider;

/** Puts the Amethyst badge in front of a player's name. */
public final class Badge {
  /**
   * Built once and reused by every badged name.
   */
  private static final class_2561 badgeText = class_2561.method_43470("\uE000")
      .method_27696(CameraSource.withFont(class_2583.field_24360.method_36139(0xffffff), "badge"));

  private Badge() {
  }

  /** Returns {@code text} with the badge in front of it when badges are on and {@code player} runs Amethyst. */
  public static class_2561 withBadge(UUID player, class_2561 text) {
    // Null text, badges turned off, or a player without Amethyst all return the text unchanged.
    if (!ModConfig.showBadges || text == null || !CapeProvider.isAmethystPlayer(player)) {
      return text;
    }
    class_5250 result = class_2561.method_43473();
    // Order is badge, a single space, then the original name.
    result.method_10852(badgeText).method_10852(class_2561.method_43470(" ")).method_10852(text);
    return result;
  }
}

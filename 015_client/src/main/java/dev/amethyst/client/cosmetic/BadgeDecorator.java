package dev.amethyst.client.cosmetic;

import java.util.UUID;

import dev.amethyst.client.config.ClientSettings;
import dev.amethyst.client.online.OnlineService;
import dev.amethyst.client.screen.ClientHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Prefixes the Amethyst badge to a player's display name.
 */
public final class BadgeDecorator {
    /** Styled badge glyph shown before other Amethyst users' names. */
    private static final Component badge = Component.literal("\uE000").withStyle(ClientHelper.withAmethystFont(Style.EMPTY.withColor(0xFFFFFF), "badge"));

    private BadgeDecorator() {}

    /**
     * Returns {@code base} prefixed with {@link #badge} if badges are
     * enabled and this UUID is known to be online with Amethyst.
     * Otherwise returns {@code base} unchanged.
     */
    public static Component withBadge(UUID uuid, Component base) {
        if (!ClientSettings.badgesEnabled || base == null) {
            return base;
        }
        if (!OnlineService.isOnline(uuid)) {
            return base;
        }
        MutableComponent out = Component.empty();
        out.append(badge).append(Component.literal(" ")).append(base);
        return out;
    }
}

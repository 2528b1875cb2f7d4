/*
 * Prefixes a player's display name with one shared badge glyph, styled white in the badge font,
 * when badges are enabled and that UUID is reported online; otherwise the name comes back
 * unchanged.
 */
package dev.amethyst.client.cape;

import java.util.UUID;

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.online.AmethystOnline;
import net.minecraft.class_2561;
import net.minecraft.class_2583;

/** The Amethyst mark shown in front of names, from the private-use codepoint in the badge font. */
public final class Badges {
    private static final class_2561 badge = class_2561.method_43470("\ue000")
        .method_27696(ClientHooks.withAmethystFont(class_2583.field_24360.method_36139(0xFFFFFF), "badge"));

    private Badges() {}

    public static class_2561 withBadge(UUID uuid, class_2561 name) {
        // A null name is returned as null, so no badge-only text is ever built.
        if (!SettingsManager.badges || name == null || !AmethystOnline.isOnline(uuid)) return name;
        var out = class_2561.method_43473();
        out.method_10852(badge).method_10852(class_2561.method_43470(" ")).method_10852(name);
        return out;
    }
}

package dev.amethyst.client.cape;

import dev.amethyst.client.combat.TotemPops;
import dev.amethyst.client.config.SettingsManager;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/** Decoration of the local player's name tag. */
public final class NameTags {
    private NameTags() {}

    /**
     * The local player's tab-list name with the badge and totem pops, when that tab-list name is the
     * player's own entry and the team adds no prefix or suffix; otherwise the name as given.
     */
    public static class_2561 decorateName(class_1297 entity, class_2561 name) {
        class_310 client = class_310.method_1551();
        if (entity == null || entity != client.field_1724 || name == null || !SettingsManager.badges) {
            return name;
        }
        class_634 connection = client.method_1562();
        class_640 info = connection == null ? null : connection.method_2871(client.field_1724.method_5667());
        class_2561 fullTabName = info == null ? null : info.method_2971();
        if (fullTabName == null) {
            return name;
        }
        String id = client.field_1724.method_5820();
        String rendered = fullTabName.getString();
        boolean selfListEntry = rendered.contains(id) && rendered.length() <= id.length() + 40;
        // With team prefixes or suffixes the name is left unchanged.
        class_268 playerTeam = client.field_1724.method_5781();
        if (selfListEntry && playerTeam != null
                && (!playerTeam.method_1144().getString().isEmpty() || !playerTeam.method_1136().getString().isEmpty())) {
            return name;
        }
        if (!selfListEntry) {
            return name;
        }
        class_2561 badged = Badges.withBadge(client.field_1724.method_5667(), fullTabName);
        return TotemPops.decorateName(client.field_1724.method_5667(), badged);
    }
}

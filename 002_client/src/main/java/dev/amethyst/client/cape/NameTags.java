package dev.amethyst.client.cape;

import dev.amethyst.client.config.ModConfig;
import dev.amethyst.client.features.combat.BadgeRenderer;

import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_270;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_8113;

/** Nametag helpers. */
public final class NameTags {

    private NameTags() {}

    /**
     * True when the entity's team visibility rule or one of its passengers
     * calls for the nametag to be shown.
     */
    public static boolean canShowNametag(class_1297 entity) {
        class_270 team = entity.method_5781();
        if (team != null) {
            class_270.class_272 visibility = team.method_1201();
            // Any visibility rule other than these two values shows the tag; with no team, only
            // the passengers decide.
            if (visibility != class_270.class_272.field_1442 && visibility != class_270.class_272.field_1444) {
                return true;
            }
        }
        // A matching passenger shows the tag even when the team rule does not.
        for (class_1297 passenger : entity.method_5736()) {
            if (passenger instanceof class_8113.class_8123
                    || passenger instanceof class_1531 stand && stand.method_5807()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the local player's nametag with the tab-list display name plus badge,
     * but only when the tab-list name contains the username and the player's team
     * has neither prefix nor suffix.
     */
    public static class_2561 decorateNametag(class_1297 entity, class_2561 name) {
        class_310 client = class_310.method_1551();
        // Only the local player's tag is changed; a null entity or name is returned as given.
        if (entity == null || entity != client.field_1724 || name == null) {
            return name;
        }
        if (!ModConfig.nametagBadges) {
            return name;
        }
        class_634 conn = client.method_1562();
        // A missing connection or player-list entry leads to returning the name unchanged.
        class_640 info = conn == null ? null : conn.method_2871(client.field_1724.method_5667());
        class_2561 tablist = info == null ? null : info.method_2971();

        if (tablist == null) {
            return name; // no tab-list display name
        }

        String username = client.field_1724.method_5820();
        String tabString = tablist.getString();

        // If tab list contains the username and isn't a completely different formatting style
        // (e.g. if the list is much longer than the username), accept it.
        if (tabString.contains(username) && tabString.length() <= username.length() + 40) {
            class_268 team = client.field_1724.method_5781();
            // No team, or a team whose two strings are both empty.
            if (team == null || (team.method_1144().getString().isEmpty()
                    && team.method_1136().getString().isEmpty())) {
                return BadgeRenderer.decorate(client.field_1724.method_5667(), Badge.withBadge(client.field_1724.method_5667(), tablist));
            }
        }

        return name; // otherwise leave the name untouched
    }
}

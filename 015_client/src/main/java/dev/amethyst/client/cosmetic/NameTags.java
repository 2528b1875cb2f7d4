/*
 * Two helpers for name tags: isNameVisible returns true when the entity's team rules hide name
 * tags in some way or a riding passenger stands in as a tag, and decorateName replaces the local
 * player's own name with its tab-list display name, badged by BadgeDecorator and then passed to
 * PlayerEventHooks.decorate. Names of other entities pass through unchanged.
 */
package dev.amethyst.client.cosmetic;

import dev.amethyst.client.config.ClientSettings;
import dev.amethyst.client.hooks.names.PlayerEventHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/** Name tag checks and decoration of the local player's name. */
public final class NameTags {
    private NameTags() {}

    public static boolean isNameVisible(Entity entity) {
        Team team = entity.getTeam();
        // True for team visibility values other than ALWAYS and HIDE_FOR_OTHER_TEAMS, that is
        // NEVER and HIDE_FOR_OWN_TEAM.
        if (team != null
                && team.getNameTagVisibility() != Team.Visibility.ALWAYS
                && team.getNameTagVisibility() != Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return true;
        }
        // A text display or an armor stand with a visible name riding the
        // entity counts as a name tag too.
        for (Entity passenger : entity.getIndirectPassengers()) {
            // getIndirectPassengers also covers passengers of passengers.
            if (passenger instanceof Display.TextDisplay
                    || passenger instanceof ArmorStand && passenger.isCustomNameVisible()) {
                return true;
            }
        }
        return false;
    }

    public static Component decorateName(Entity entity, Component name) {
        Minecraft client = Minecraft.getInstance();
        // Only the local player's name is changed, and only while name tags are enabled in the
        // settings.
        if (entity == null || entity != client.player || name == null || !ClientSettings.nameTagsEnabled) {
            return name;
        }
        ClientPacketListener connection = client.getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(client.player.getUUID());
        Component fullTabName = info == null ? null : info.getTabListDisplayName();
        if (fullTabName == null) {
            return name;
        }
        String id = client.player.getScoreboardName();
        String rendered = fullTabName.getString();
        // The tab name counts as the player's own entry only if it contains the scoreboard name
        // and is at most 40 characters longer; for a 5-character name that allows up to 45
        // characters.
        boolean selfListEntry = rendered.contains(id) && rendered.length() <= id.length() + 40;
        // With team prefixes or suffixes the name is left unchanged.
        PlayerTeam playerTeam = client.player.getTeam();
        if (selfListEntry && playerTeam != null
                && (!playerTeam.getPlayerPrefix().getString().isEmpty() || !playerTeam.getPlayerSuffix().getString().isEmpty())) {
            return name;
        }
        if (!selfListEntry) {
            return name;
        }
        // The tab-list name replaces the given name before the badge is added.
        Component badged = BadgeDecorator.withBadge(client.player.getUUID(), fullTabName);
        return PlayerEventHooks.decorate(client.player.getUUID(), badged);
    }
}

/*
 * Maps feature ids and layout category names to vanilla item or block textures and draws them as
 * icons. iconPath and layoutIconPath turn a table entry into a full minecraft:textures/...png
 * path, or null for an unknown id. drawFeatureIcon uses the feature table and falls back to a
 * named canvas icon, while drawIconSquare fits any texture into a square slot.
 * countMissingTextures checks both tables against the loaded resources.
 */
package dev.amethyst.client.gui;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import dev.amethyst.client.render.GuiCanvas;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Vanilla texture paths used as icons for features and layout categories.
 */
public final class HudIcons {

    private HudIcons() {
    }

    /**
     * Paths are relative to textures/ with no extension; Map.ofEntries rejects duplicate keys at
     * class load, but several ids may share one texture, as the two totem entries do.
     */
    private static final Map<String, String> ICON_PATHS = Map.ofEntries(
            Map.entry("armor_status", "item/diamond_chestplate"),
            Map.entry("attack_indicator", "item/iron_sword"),
            Map.entry("boss_bar", "item/nether_star"),
            Map.entry("chat", "item/writable_book"),
            Map.entry("combo", "item/golden_sword"),
            Map.entry("cooldowns", "item/ender_pearl"),
            Map.entry("coordinates", "item/compass_00"),
            Map.entry("direction", "item/recovery_compass_00"),
            Map.entry("freelook", "item/ender_eye"),
            Map.entry("fullbright", "block/torch"),
            Map.entry("glint_colorizer", "item/enchanted_book"),
            Map.entry("hit_color", "item/red_dye"),
            Map.entry("minimap", "item/map"),
            Map.entry("overlay", "block/carved_pumpkin"),
            Map.entry("ping", "item/echo_shard"),
            Map.entry("potion_effects", "item/brewing_stand"),
            Map.entry("reach_display", "item/bow"),
            Map.entry("saturation", "item/golden_carrot"),
            Map.entry("scoreboard", "item/oak_sign"),
            Map.entry("screenshot_helper", "item/painting"),
            Map.entry("scrollable_tooltips", "item/paper"),
            Map.entry("shulker_preview", "item/shulker_shell"),
            Map.entry("tab_list", "item/name_tag"),
            Map.entry("time_changer", "item/clock_00"),
            Map.entry("tnt_countdown", "block/tnt_side"),
            Map.entry("toggle_sprint", "item/sugar"),
            Map.entry("totem_counter", "item/totem_of_undying"),
            Map.entry("totem_pops", "item/totem_of_undying"),
            Map.entry("weather_changer", "item/snowball"),
            Map.entry("world_map", "item/filled_map"),
            Map.entry("zoom", "item/spyglass")
    );

    /**
     * Separate from {@link #ICON_PATHS}: icons for layout and category names
     * rather than feature ids.
     */
    private static final Map<String, String> LAYOUT_ICON_PATHS = Map.ofEntries(
            Map.entry("layout", "item/item_frame"),
            Map.entry("swords", "item/iron_sword"),
            Map.entry("eye", "item/spyglass"),
            Map.entry("wrench", "item/iron_pickaxe"),
            Map.entry("move", "item/brush"),
            Map.entry("shirt", "item/elytra"),
            Map.entry("user", "item/armor_stand"),
            Map.entry("settings", "item/amethyst_shard")
    );

    public static String iconPath(String id) {
        String texture = ICON_PATHS.get(id);
        // Unknown ids give null, which callers must check; "zoom" gives
        // minecraft:textures/item/spyglass.png.
        return texture == null ? null : "minecraft:textures/" + texture + ".png";
    }

    public static String layoutIconPath(String id) {
        String texture = LAYOUT_ICON_PATHS.get(id);
        return texture == null ? null : "minecraft:textures/" + texture + ".png";
    }

    /** Diagnostic: how many configured icon paths do not resolve to an existing vanilla texture. */
    public static int countMissingTextures() {
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        int missing = 0;
        // The TreeSet drops duplicate paths, so a texture shared by several features counts once.
        for (String texture : new TreeSet<>(List.copyOf(ICON_PATHS.values()))) {
            Identifier resource = Identifier.withDefaultNamespace("textures/" + texture + ".png");
            // getResource yields an empty Optional when no loaded pack provides the file.
            if (manager.getResource(resource).isEmpty()) {
                missing++;
            }
        }
        // Layout paths are checked on their own, so a texture present in both tables, like
        // item/iron_sword, can add two to the count.
        for (String texture : LAYOUT_ICON_PATHS.values()) {
            Identifier resource = Identifier.withDefaultNamespace("textures/" + texture + ".png");
            if (manager.getResource(resource).isEmpty()) {
                missing++;
            }
        }
        return missing;
    }

    /** Icon-mode slot: draws the vanilla texture, or the feature's own "mod_" icon if it has none. */
    public static void drawFeatureIcon(GuiCanvas g, String id, int x, int y, int size,
                                       int color) {
        String path = iconPath(id);
        if (path != null) {
            drawIconSquare(g, path, x, y, size);
        } else {
            // Features with no table entry use a canvas icon named "mod_" plus the id; color only
            // affects this branch.
            g.drawIcon("mod_" + id, x, y, size, color);
        }
    }

    /**
     * Draws a texture at 32px (slots of 30 and up), 16px (slots of 16 and up)
     * or the slot size itself when smaller, centred in the size-by-size slot.
     */
    public static void drawIconSquare(GuiCanvas g, String path, int x, int y, int size) {
        // A 24 px slot gets a 16 px tile offset by (24 - 16) / 2 = 4 px; a 31 px slot gets 32 px
        // with offset -1 / 2 = 0, so it overhangs 1 px right and below.
        int tile = size >= 30 ? 32 : size >= 16 ? 16 : size;
        g.drawTexture(path, x + (size - tile) / 2, y + (size - tile) / 2, tile);
    }
}

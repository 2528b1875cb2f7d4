/*
 * Maps a HUD key string to a class_1799 built from a class_1792 and memoizes it in a static map,
 * so each key builds its class_1799 once and every later call returns that same instance. getStack
 * checks the map, builds through itemForKey on a miss, and stores only builds that succeed. A
 * RuntimeException during a build sets the lookupFailed flag. From then on, misses return null
 * without trying while field_1687 of class_310.method_1551() is null.
 */
package dev.amethyst.client.hud;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

public final class HudItemCache {
    /**
     * Keyed by the strings itemForKey switches on and never evicted, so it holds one entry per
     * distinct key ever built, unknown keys included.
     */
    private static final Map<String, class_1799> stacks = new HashMap<>();
    /**
     * Set by the first failed build and not cleared anywhere in this class; it only gates retries
     * while field_1687 is null and does not stop them afterwards.
     */
    private static boolean lookupFailed;

    private HudItemCache() {}

    public static class_1799 getStack(String key) {
        class_1799 stack = stacks.get(key);
        if (stack == null) {
            // After a failed lookup, only retry once a world is loaded
            if (lookupFailed && class_310.method_1551().field_1687 == null) return null;
            // Any RuntimeException from itemForKey or the class_1799 constructor is caught,
            // including the NullPointerException a null key raises in the switch; the caller gets
            // null and nothing is cached, so a later call can try again.
            try {
                stack = new class_1799(itemForKey(key));
            } catch (RuntimeException e) {
                lookupFailed = true;
                return null;
            }
            // Reached only on success, so null is never stored.
            stacks.put(key, stack);
        }
        return stack;
    }

    private static class_1792 itemForKey(String key) {
        // Unrecognized keys fall through to the default item, so a non-null key always yields a
        // class_1792.
        return switch (key) {
            case "fps" -> class_1802.field_8557;
            case "cps" -> class_1802.field_8857;
            case "ping" -> class_1802.field_16315;
            case "keystrokes" -> class_1802.field_8643;
            case "armor_status" -> class_1802.field_8523;
            case "coordinates" -> class_1802.field_8251;
            case "direction" -> class_1802.field_38747;
            case "toggle_sprint" -> class_1802.field_8479;
            case "zoom" -> class_1802.field_8145;
            case "server_address" -> class_1802.field_8448;
            case "view_angles" -> class_1802.field_8107;
            case "potion_effects" -> class_1802.field_8574;
            case "combo" -> class_1802.field_8802;
            case "reach_display" -> class_1802.field_8102;
            case "attack_indicator" -> class_1802.field_8371;
            case "totem_counter" -> class_1802.field_8288;
            case "potion_counter" -> class_1802.field_8436;
            case "cooldowns" -> class_1802.field_8634;
            case "tnt_countdown" -> class_1802.field_8626;
            case "hit_color" -> class_1802.field_8725;
            case "crosshair" -> class_1802.field_22420;
            case "freelook" -> class_1802.field_27070;
            case "weather_changer" -> class_1802.field_8705;
            case "time_changer" -> class_1802.field_8566;
            case "chat" -> class_1802.field_8674;
            case "tab_list" -> class_1802.field_8407;
            case "scoreboard" -> class_1802.field_8788;
            case "boss_bar" -> class_1802.field_8712;
            case "scrollable_tooltips" -> class_1802.field_8529;
            case "screenshot_helper" -> class_1802.field_8892;
            case "fullbright" -> class_1802.field_8801;
            case "fov_changer" -> class_1802.field_8449;
            case "glint_colorizer" -> class_1802.field_8598;
            // Shares field_8288 with totem_counter, so both keys give equal items but separately
            // cached class_1799 instances.
            case "totem_pops" -> class_1802.field_8288;
            case "shulker_preview" -> class_1802.field_8545;
            case "shield" -> class_1802.field_8255;
            case "fog" -> class_1802.field_8280;
            // Same item as attack_indicator, again cached once per key.
            case "hitboxes" -> class_1802.field_8371;
            case "overlay" -> class_1802.field_17519;
            case "saturation" -> class_1802.field_8071;
            case "minimap" -> class_1802.field_8204;
            case "world_map" -> class_1802.field_16313;
            default -> class_1802.field_27063;
        };
    }
}

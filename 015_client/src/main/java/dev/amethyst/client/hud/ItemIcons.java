package dev.amethyst.client.hud;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Maps a feature id to an item stack used as its icon. Ids with no
 *  matching item fall back to the amethyst shard. */
public final class ItemIcons {

	/** Memoised {@link ItemStack}s, one per feature id. */
	private static final Map<String, ItemStack> stackCache = new HashMap<>();
	/** Set once an item lookup throws; stops retrying while no world is loaded. */
	private static boolean lookupFailed;

	private ItemIcons() {}

	/** The item stack for {@code iconId}, or {@code null} when items cannot be created yet. */
	public static ItemStack getStack(String iconId) {
		// Only successful lookups are cached, so an id whose lookup failed is tried again on a
		// later call.
		ItemStack stack = stackCache.get(iconId);
		if (stack == null) {
			// After a failed lookup, don't retry until a world is loaded.
			if (lookupFailed && Minecraft.getInstance().level == null) return null;
			try {
				stack = new ItemStack(itemFor(iconId));
			} catch (RuntimeException e) {
				// Items may not be usable yet; remember the failure.
				lookupFailed = true;
				return null;
			}
			// An unknown id caches the amethyst shard like any other result. The map is never
			// pruned, so it holds one entry per distinct id asked for.
			stackCache.put(iconId, stack);
		}
		return stack;
	}

	private static Item itemFor(String iconId) {
		// Several ids may share an item, such as both swords or both totems. Each id still gets
		// its own cached stack.
		return switch (iconId) {
			case "coordinates" -> Items.COMPASS;
			case "direction" -> Items.RECOVERY_COMPASS;
			case "toggle_sprint" -> Items.SUGAR;
			case "zoom" -> Items.FLINT;
			case "ping" -> Items.BELL;
			case "cps" -> Items.COMPARATOR;
			case "combo" -> Items.DIAMOND_SWORD;
			case "reach_display" -> Items.BOW;
			case "attack_indicator" -> Items.IRON_SWORD;
			case "cooldowns" -> Items.ENDER_PEARL;
			case "freelook" -> Items.SPYGLASS;
			case "keystrokes" -> Items.NOTE_BLOCK;
			case "hit_color" -> Items.REDSTONE;
			case "crosshair" -> Items.TARGET;
			case "totem_counter" -> Items.TOTEM_OF_UNDYING;
			case "potion_counter" -> Items.SPLASH_POTION;
			case "tnt_countdown" -> Items.TNT;
			case "time_changer" -> Items.DAYLIGHT_DETECTOR;
			case "weather_changer" -> Items.WATER_BUCKET;
			case "tab_list" -> Items.PAPER;
			case "scoreboard" -> Items.OAK_SIGN;
			case "boss_bar" -> Items.DRAGON_HEAD;
			case "chat" -> Items.WRITABLE_BOOK;
			case "armor_status" -> Items.IRON_CHESTPLATE;
			case "potion_effects" -> Items.POTION;
			case "server_address" -> Items.NAME_TAG;
			case "fps" -> Items.CLOCK;
			case "view_angles" -> Items.ARROW;
			case "shield" -> Items.SHIELD;
			case "hitboxes" -> Items.IRON_SWORD;
			case "overlay" -> Items.CARVED_PUMPKIN;
			case "saturation" -> Items.GOLDEN_CARROT;
			case "fullbright" -> Items.GLOWSTONE;
			case "fov_changer" -> Items.ENDER_EYE;
			case "glint_colorizer" -> Items.ENCHANTED_BOOK;
			case "fog" -> Items.GLASS;
			case "totem_pops" -> Items.TOTEM_OF_UNDYING;
			case "shulker_preview" -> Items.SHULKER_BOX;
			case "scrollable_tooltips" -> Items.BOOK;
			case "screenshot_helper" -> Items.PAINTING;
			case "minimap" -> Items.FILLED_MAP;
			case "world_map" -> Items.CARTOGRAPHY_TABLE;
			// Any unlisted id, including a misspelt one, quietly gets the shard rather than an
			// error.
			default -> Items.AMETHYST_SHARD;
		};
	}
}

/*
 * Tracks shield use around the player to drive sounds, tints and a stun alert. Static hooks
 * (onAttack, onEntityStatus, onSound, onLivingHit, shieldColor) reach the active instance through
 * getInstance and do nothing while the module is off. onAttack records every attack in
 * recentAttacks. A break status, a nearby break sound or a hit each go to markStunned, which marks
 * the entity for the disabled colour and, with stun detection on, opens a StunRecord when a
 * flagged attack came shortly before. Each tick, tickStunWindows looks for a follow-up hit in that
 * window, counts it and raises the alert, while tickShieldUsers rewrites the use state of other
 * entities holding class_1802.field_8255.
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.config.SettingTypes.SectionSetting;
import dev.amethyst.client.config.SettingTypes.TextSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.mixin.LivingEntityUseAccessor;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3489;
import net.minecraft.class_638;
import net.minecraft.class_640;

public final class ShieldModule extends Module {
	public static final ModuleInfo INFO = new ModuleInfo(
			"shield", "Shield",
			"Shield sounds and blocking that always shows (from Shield Fixes), shield colours (like ShieldStatus), and an alert when you stun a player: shield disabled with an axe, then hit.",
			ModuleCategory.PVP, false, false);

	/**
	 * Status byte onEntityStatus reacts to; any other value is ignored.
	 */
	private static final byte SHIELD_BREAK_STATUS = 30;
	/**
	 * Base for the remaining-use count written in tickShieldUsers; subtracting the per-entity tick
	 * counter makes it fall by one each tick, e.g. 71995 on the fifth tick.
	 */
	private static final int USE_TICKS = 72000;
	/**
	 * How long, in ms, markStunned keeps a class_1657 in markedUntil before isShieldBlocking drops
	 * the mark.
	 */
	private static final long MARK_DURATION_MS = 5000L;
	private static final boolean SUPPORTED_VERSION = "1.21.11".equals("1.21.1") || "1.21.11".equals("1.21.3") || "1.21.11".equals("1.21.4");
	/**
	 * When this mod id is loaded, the shield sounds and the always-shown blocking are skipped and
	 * isEnabled2 returns false.
	 */
	private static final boolean FIXES_LOADED = FabricLoader.getInstance().isModLoaded("shieldfixes");
	/**
	 * When this mod id is loaded, shieldColor returns 0 for every stack.
	 */
	private static final boolean STATUS_LOADED = FabricLoader.getInstance().isModLoaded("shieldstatus");

	/**
	 * damage holds the target's totalHealth sum at the moment it was hit, not damage dealt;
	 * tickStunWindows compares it with the current sum to spot a health loss.
	 */
	private record RecentAttack(int entityId, long time, boolean blocking, float damage) {}

	/**
	 * startTime is the time of the flagged attack, endTime when markStunned ran, and hurtTime the
	 * target's field_6235 last seen, updated each tick to detect a rise.
	 */
	private static final class StunRecord {
		final long startTime;
		final long endTime;
		int hurtTime;

		StunRecord(long startTime, long endTime, int hurtTime) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.hurtTime = hurtTime;
		}
	}

	private final SectionSetting generalGroup = addComponent(new SectionSetting("General"));
	private final BooleanSetting soundsSetting = addComponent(new BooleanSetting("sounds", "Shield sounds (blocked and disabled)", true));
	private final BooleanSetting blockingSetting = addComponent(new BooleanSetting("blocking", "Always show players blocking", true));

	private final SectionSetting coloursGroup = addComponent(new SectionSetting("Colours"));
	private final BooleanSetting coloursSetting = addComponent(new BooleanSetting("colors", "Shield colours", true));
	private final ChoiceSetting colorsForSetting = (ChoiceSetting) addComponent(new ChoiceSetting("colors_for", "Colour shields of", "Everyone", "Everyone", "Only me", "Only others"))
			.visibleIf(coloursSetting::booleanValue);
	private final BooleanSetting disabledOnlySetting = (BooleanSetting) addComponent(new BooleanSetting("colors_disabled_only", "Only colour disabled shields", false))
			.visibleIf(coloursSetting::booleanValue);
	private final ColorSetting readyColor = (ColorSetting) addComponent(new ColorSetting("color_ready", "Ready colour", 0xFF55FF55))
			.visibleIf(() -> coloursSetting.booleanValue() && !disabledOnlySetting.booleanValue());
	private final ColorSetting disabledColor = (ColorSetting) addComponent(new ColorSetting("color_disabled", "Disabled colour", 0xFFFF5555))
			.visibleIf(coloursSetting::booleanValue);
	private final BooleanSetting raisingOwnSetting = (BooleanSetting) addComponent(new BooleanSetting("colors_raising", "Own colour while raising", false))
			.visibleIf(() -> coloursSetting.booleanValue() && !disabledOnlySetting.booleanValue());
	private final ColorSetting raisingColor = (ColorSetting) addComponent(new ColorSetting("color_raising", "Raising colour", 0xFFFFFF55))
			.visibleIf(() -> coloursSetting.booleanValue() && !disabledOnlySetting.booleanValue() && raisingOwnSetting.booleanValue());
	private final BooleanSetting blockingOwnSetting = (BooleanSetting) addComponent(new BooleanSetting("colors_blocking", "Own colour while blocking", false))
			.visibleIf(() -> coloursSetting.booleanValue() && !disabledOnlySetting.booleanValue());
	private final ColorSetting blockingColor = (ColorSetting) addComponent(new ColorSetting("color_blocking", "Blocking colour", 0xFF55AAFF))
			.visibleIf(() -> coloursSetting.booleanValue() && !disabledOnlySetting.booleanValue() && blockingOwnSetting.booleanValue());

	private final SectionSetting stunGroup = addComponent(new SectionSetting("Stun detection"));
	private final BooleanSetting stunSetting = addComponent(new BooleanSetting("stun", "Stun detection", false));
	/**
	 * Length in seconds of the follow-up window; tickStunWindows converts it to ms, so 1.5 becomes
	 * 1500.
	 */
	private final DoubleSetting stunWindowSetting = (DoubleSetting) addComponent(new DoubleSetting("stun_window", "Follow-up hit within", 1.5, 0.5, 3.0, 0.1, " s"))
			.visibleIf(stunSetting::booleanValue);
	private final ChoiceSetting stunAlertSetting = (ChoiceSetting) addComponent(new ChoiceSetting("stun_alert", "Stun alert", "Sound", "Sound", "Chat", "Off"))
			.visibleIf(stunSetting::booleanValue);
	private final ChoiceSetting stunSoundSetting = (ChoiceSetting) addComponent(new ChoiceSetting("stun_sound", "Sound", "Ding", "Ding", "Orb", "Level up", "Bell", "Anvil"))
			.visibleIf(() -> stunSetting.booleanValue() && stunAlertSetting.matches("Sound"));
	private final DoubleSetting stunVolumeSetting = (DoubleSetting) addComponent(new DoubleSetting("stun_volume", "Volume", 100, 0, 100, 5, "%"))
			.visibleIf(() -> stunSetting.booleanValue() && stunAlertSetting.matches("Sound"));
	private final TextSetting stunMessageSetting = (TextSetting) addComponent(new TextSetting("stun_message", "Message ({player} for the name)", "Stunned {player}!", 80))
			.visibleIf(() -> stunSetting.booleanValue() && stunAlertSetting.matches("Chat"));

	/**
	 * Per-UUID count of consecutive ticks another entity has been using a class_1802.field_8255
	 * stack; removed as soon as it stops.
	 */
	private final Map<UUID, Integer> shieldUsers = new HashMap<>();
	/**
	 * Oldest first; onAttack trims it to 32 entries and 3000 ms of age.
	 */
	private final ArrayDeque<RecentAttack> recentAttacks = new ArrayDeque<>();
	/**
	 * Open stun windows by entity id, removed when a follow-up hit is found or the window expires.
	 */
	private final Map<Integer, StunRecord> stunTargets = new HashMap<>();
	/**
	 * Entity id to the time in ms until which shieldColor shows the disabled colour for that
	 * entity.
	 */
	private final Map<Integer, Long> markedUntil = new HashMap<>();
	/**
	 * Time of the last qualifying attack sound near self, set in onSound and read in
	 * tickStunWindows.
	 */
	private long lastAttackTime;
	/**
	 * Confirmed stuns; reset does not clear it, so it survives world changes and disabling.
	 */
	private int stunCount;

	public ShieldModule() {
		super(INFO);
	}

	/**
	 * Returns null unless the registry holds an existing ShieldModule that is active.
	 */
	private static ShieldModule getInstance() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.id());
		return entry != null && entry.getExistingModule() instanceof ShieldModule shield && shield.isActive() ? shield : null;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Sum of method_6032 and method_6067 for class_1309 entities, 0 for anything else; used as the
	 * before and after value for a health loss.
	 */
	private static float totalHealth(class_1297 entity) {
		return entity instanceof class_1309 living ? living.method_6032() + living.method_6067() : 0;
	}

	/**
	 * Reads method_2959 from the list entry for self, clamped to 50..1000, or 100 when there is no
	 * connection or entry; the result is added to ms windows.
	 */
	private static long ping() {
		class_310 client = class_310.method_1551();
		var connection = client.method_1562();
		class_640 info = connection != null && client.field_1724 != null ? connection.method_2871(client.field_1724.method_5667()) : null;
		return info == null ? 100 : Math.max(50, Math.min(1000, info.method_2959()));
	}

	private boolean isFixesAbsent() {
		return !FIXES_LOADED;
	}

	public static void onAttack(class_1657 attacker, class_1297 target) {
		ShieldModule shield = getInstance();

		if (shield == null) {
			return;
		}

		long now = now();
		// Tag test on the attacker's method_6047 stack; only attacks with this flag can open a
		// stun window in markStunned.
		boolean blocking = attacker.method_6047().method_31573(class_3489.field_42612);

		// The block sound plays at the target only when the other mod is absent, SUPPORTED_VERSION
		// holds, the target is a class_1657 with method_6039 true that faces the attacker per
		// isLookingAt, and the flag is false.
		if (shield.soundsSetting.booleanValue() && shield.isFixesAbsent() && SUPPORTED_VERSION && target instanceof class_1657 targetPlayer
				&& targetPlayer.method_6039() && isLookingAt(targetPlayer, attacker.method_73189()) && !blocking) {
			playSound(targetPlayer, "item.shield.block");
		}

		// Every attack is recorded, flagged or not, with the target's health sum at this moment.
		shield.recentAttacks.addLast(new RecentAttack(target.method_5628(), now, blocking, totalHealth(target)));

		// The new entry has age 0, so trimming stops before the deque empties and peekFirst is
		// never null here; with 33 entries the oldest goes even if fresh.
		while (shield.recentAttacks.size() > 32 || now - shield.recentAttacks.peekFirst().time > 3000) {
			shield.recentAttacks.removeFirst();
		}
	}

	public static void onEntityStatus(class_1297 entity, byte status) {
		ShieldModule shield = getInstance();

		if (shield == null || status != SHIELD_BREAK_STATUS || !(entity instanceof class_1309 living)) {
			return;
		}

		if (shield.soundsSetting.booleanValue() && shield.isFixesAbsent()) {
			playSound(living, "item.shield.break");
		}

		// The break status also marks the entity and may open a stun window, as the sound and hit
		// paths do.
		shield.markStunned(living);
	}

	public static void onSound(String name, double x, double y, double z) {
		ShieldModule shield = getInstance();
		class_310 client = class_310.method_1551();

		if (shield == null || client.field_1687 == null || client.field_1724 == null || !name.startsWith("minecraft:")) {
			return;
		}

		// Drops the 10-character namespace prefix checked above.
		String sound = name.substring(10);
		class_243 position = new class_243(x, y, z);

		if (sound.equals("item.shield.break")) {
			class_1309 best = null;
			// Squared radius of 2.5 (6.25), compared against squared distances from method_1025.
			double bestDistance = 2.5 * 2.5;

			// First pass takes other class_1657 entities holding class_1802.field_8255 in either
			// hand; bestDistance is shared, so the second pass replaces them only with a strictly
			// closer entity.
			for (class_1657 player : client.field_1687.method_18456()) {
				double distance = player.method_73189().method_1025(position);

				if (player != client.field_1724 && distance < bestDistance && (player.method_6047().method_31574(class_1802.field_8255) || player.method_6079().method_31574(class_1802.field_8255))) {
					best = player;
					bestDistance = distance;
				}
			}

			// Second pass covers recently attacked entities other than self: a shield holder at
			// squared distance 4 and an attacked entity at 3 yields the attacked entity.
			for (RecentAttack attack : shield.recentAttacks) {
				if (client.field_1687.method_8469(attack.entityId) instanceof class_1309 living && living != client.field_1724) {
					double distance = living.method_73189().method_1025(position);

					if (distance < bestDistance) {
						best = living;
						bestDistance = distance;
					}
				}
			}

			if (best != null) {
				shield.markStunned(best);
			}
		} else if (sound.startsWith("entity.player.attack.") && !sound.equals("entity.player.attack.nodamage")) {
			double distance = client.field_1724.method_73189().method_1025(position);

			// Only sounds within 1.5 blocks (squared 2.25) of self count, and none where a tracked
			// stun target is closer to the sound than self.
			if (distance < 1.5 * 1.5 && !isAttackerNear(shield, client, position, distance)) {
				shield.lastAttackTime = now();
			}
		}
	}

	/**
	 * True if any stun target's squared distance to the sound is below the given squared distance
	 * of self; relies on the caller having checked field_1687.
	 */
	private static boolean isAttackerNear(ShieldModule shield, class_310 client, class_243 position, double distance) {
		for (Map.Entry<Integer, StunRecord> entry : shield.stunTargets.entrySet()) {
			class_1297 entity = client.field_1687.method_8469(entry.getKey());

			if (entity != null && entity.method_73189().method_1025(position) < distance) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reached from three detection paths, so one event may arrive several times; the 300 ms check
	 * below absorbs repeats.
	 */
	private void markStunned(class_1309 entity) {
		long now = now();
		class_310 client = class_310.method_1551();

		// Other class_1657 entities get a disabled mark; self is left out because shieldColor
		// tests self another way.
		if (entity instanceof class_1657 && entity != client.field_1724) {
			markedUntil.put(entity.method_5628(), now + MARK_DURATION_MS);
		}

		// The mark above is set even with stun detection off.
		if (!stunSetting.booleanValue()) {
			return;
		}

		StunRecord previous = stunTargets.get(entity.method_5628());

		// A window opened less than 300 ms ago for this entity is kept rather than replaced with a
		// new start.
		if (previous != null && now - previous.endTime < 300) {
			return;
		}

		// Example: ping 100 gives 550 ms; with ping capped at 1000 the window reaches 1450.
		long window = Math.min(1500, ping() + 450);

		// Oldest first, so the earliest flagged attack on this entity within the window becomes
		// the start.
		for (RecentAttack attack : recentAttacks) {
			if (attack.entityId == entity.method_5628() && attack.blocking && now - attack.time <= window) {
				stunTargets.put(entity.method_5628(), new StunRecord(attack.time, now, entity.field_6235));
				return;
			}
		}
	}

	/**
	 * Reports whether a disabled mark is still live; expired marks, and marks on an entity now
	 * using a class_1802.field_8255 stack, are removed on read.
	 */
	private boolean isShieldBlocking(class_1657 player) {
		Long until = markedUntil.get(player.method_5628());

		if (until == null) {
			return false;
		}

		if (now() > until || player.method_6115() && player.method_6030().method_31574(class_1802.field_8255)) {
			markedUntil.remove(player.method_5628());
			return false;
		}

		return true;
	}

	/**
	 * Returns an ARGB colour or 0 for no tint; the disabled colour takes precedence over the
	 * disabled-only filter and the use-state colours.
	 */
	public static int shieldColor(class_1297 owner, class_1799 stack) {
		ShieldModule shield = getInstance();

		if (shield == null || STATUS_LOADED || !shield.coloursSetting.booleanValue() || stack == null || !stack.method_31574(class_1802.field_8255) || !(owner instanceof class_1657 player)) {
			return 0;
		}

		boolean self = player == class_310.method_1551().field_1724;

		// Self is skipped for "Only others", everyone else for "Only me".
		if (self ? shield.colorsForSetting.matches("Only others") : shield.colorsForSetting.matches("Only me")) {
			return 0;
		}

		// Self uses method_7357's method_7904 test on this stack; others use the mark from
		// markStunned.
		if (self ? player.method_7357().method_7904(stack) : shield.isShieldBlocking(player)) {
			// OR-ing in 0xFF000000 forces full alpha, so any colour, even 0x00000000, comes back
			// non-zero and is never read as no tint.
			return shield.disabledColor.intValue() | 0xFF000000;
		}

		if (shield.disabledOnlySetting.booleanValue()) {
			return 0;
		}

		// && binds tighter than ||: ready applies when nothing is in use, or when this stack is
		// neither the active stack nor the one in the active hand, compared by reference.
		if (!player.method_6115() || player.method_6030() != stack && player.method_5998(player.method_6058()) != stack) {
			return shield.readyColor.intValue() | 0xFF000000;
		}

		// In use with method_6039 true gives the blocking colour, otherwise the raising colour;
		// each falls back to ready when its own-colour option is off.
		if (player.method_6039()) {
			return (shield.blockingOwnSetting.booleanValue() ? shield.blockingColor.intValue() : shield.readyColor.intValue()) | 0xFF000000;
		}

		return (shield.raisingOwnSetting.booleanValue() ? shield.raisingColor.intValue() : shield.readyColor.intValue()) | 0xFF000000;
	}

	/**
	 * -1 means the module is off, distinct from zero stuns.
	 */
	public static int getStunCount() {
		ShieldModule shield = getInstance();
		return shield == null ? -1 : shield.stunCount;
	}

	public static void onLivingHit(class_1309 entity) {
		ShieldModule shield = getInstance();

		if (shield != null) {
			shield.markStunned(entity);
		}
	}

	// True on versions that need the shield fixes while Shield Fixes is not installed.
	public static boolean isEnabled2() {
		return SUPPORTED_VERSION && !FIXES_LOADED;
	}

	/**
	 * Zeroes y on the normalised difference from method_1035 and dots it with method_5828's
	 * vector; a negative product returns true.
	 */
	private static boolean isLookingAt(class_1657 player, class_243 position) {
		class_243 look = player.method_5828(1.0F);
		class_243 target = position.method_1035(player.method_73189()).method_1029();

		return new class_243(target.field_1352, 0, target.field_1350).method_1026(look) < 0;
	}

	/**
	 * Plays at the entity's position in its method_5634 category at volume 1, pitch 0.8 plus 0.4
	 * times method_43057's value; does nothing without a level.
	 */
	private static void playSound(class_1309 entity, String name) {
		class_638 level = class_310.method_1551().field_1687;

		if (level != null) {
			class_3414 sound = class_3414.method_47908(class_2960.method_60656(name));

			level.method_8486(entity.method_23317(), entity.method_23318(), entity.method_23321(), sound, entity.method_5634(), 1, 0.8F + level.method_8409().method_43057() * 0.4F, false);
		}
	}

	/**
	 * Clears tracked maps only; settings, stunCount and lastAttackTime are kept.
	 */
	private void reset() {
		shieldUsers.clear();
		recentAttacks.clear();
		stunTargets.clear();
		markedUntil.clear();
	}

	@Override
	protected void onDisable() {
		reset();
	}

	@Override
	public void tick() {
		class_310 client = class_310.method_1551();

		// Without a world or self, all tracking is dropped every tick so stale ids never reach the
		// next world.
		if (client.field_1687 == null || client.field_1724 == null) {
			reset();
			return;
		}

		if (blockingSetting.booleanValue() && isFixesAbsent()) {
			tickShieldUsers(client);
		}

		if (!stunTargets.isEmpty()) {
			tickStunWindows(client);
		}

		// Marks are otherwise removed only when read, so expired ones are pruned here once more
		// than 32 pile up.
		if (markedUntil.size() > 32) {
			long now = now();
			markedUntil.values().removeIf(until -> now > until);
		}
	}

	private void tickShieldUsers(class_310 client) {
		for (class_1657 player : client.field_1687.method_18456()) {
			if (player == client.field_1724) {
				continue;
			}

			// The active-hand stack while in use, class_1799.field_8037 otherwise, so an entity
			// that stops loses its counter below.
			class_1799 held = player.method_6115() ? player.method_5998(player.method_6058()) : class_1799.field_8037;

			if (!held.method_31574(class_1802.field_8255)) {
				shieldUsers.remove(player.method_5667());
				continue;
			}

			// merge starts the count at 1 and adds one per tick of continuous use.
			int ticks = shieldUsers.merge(player.method_5667(), 1, Integer::sum);
			LivingEntityUseAccessor use = (LivingEntityUseAccessor) player;

			use.amethyst$setUseItem(held);
			use.amethyst$setUseItemRemaining(USE_TICKS - ticks);
		}

		// Above 64 entries, UUIDs that method_18470 no longer finds are dropped.
		if (shieldUsers.size() > 64) {
			shieldUsers.keySet().removeIf(uuid -> client.field_1687.method_18470(uuid) == null);
		}
	}

	private void tickStunWindows(class_310 client) {
		long now = now();
		long ping = ping();
		long window = (long) (stunWindowSetting.doubleValue() * 1000);
		var iterator = stunTargets.entrySet().iterator();

		while (iterator.hasNext()) {
			var entry = iterator.next();
			StunRecord stun = entry.getValue();

			// Drops the record if the entity is gone or not class_1309, or once past start +
			// window + ping + 600 ms: start 0, window 1500 and ping 100 expire after 2200.
			if (!(client.field_1687.method_8469(entry.getKey()) instanceof class_1309 living) || now > stun.startTime + window + ping + 600) {
				iterator.remove();
				continue;
			}

			// Compared with the previous tick's value, which is stored right after.
			boolean hurtReset = living.field_6235 > stun.hurtTime;
			stun.hurtTime = living.field_6235;
			float currentDamage = totalHealth(living);
			var attackIterator = recentAttacks.iterator();

			while (attackIterator.hasNext()) {
				RecentAttack attack = attackIterator.next();

				// Only attacks on this entity after the start, within the window of it, and no
				// older than ping + 600 ms count.
				if (attack.entityId != entry.getKey() || attack.time <= stun.startTime || attack.time - stun.startTime > window || now - attack.time > ping + 600) {
					continue;
				}

				// A follow-up hit inside the window: the hurt time went up, the
				// target lost health, or an attack sound played near the local player.
				if (hurtReset || currentDamage < attack.damage - 0.01F || lastAttackTime > attack.time) {
					// Removed through the iterator, then break, so each stun is counted once.
					iterator.remove();
					stunCount++;
					playStunAlert(living);
					break;
				}
			}
		}
	}

	private void playStunAlert(class_1309 entity) {
		if (stunAlertSetting.matches("Sound")) {
			// Percent to 0..1; at 0 no sound plays.
			float volume = stunVolumeSetting.floatValue() / 100;

			if (volume > 0) {
				class_3414 sound = switch (stunSoundSetting.getValue()) {
					case "Orb" -> class_3417.field_14627;
					case "Level up" -> class_3417.field_14709;
					case "Bell" -> class_3417.field_17265;
					case "Anvil" -> class_3417.field_14833;
					// Any other choice, "Ding" included, plays this sound.
					default -> class_3417.field_15224;
				};

				class_310.method_1551().method_1483().method_4873(class_1109.method_4757(sound, 1, volume));
			}
		} else if (stunAlertSetting.matches("Chat")) {
			// Replaces each {player} with the entity's name and sends the text in colour 0xB48CF0.
			ClientHooks.sendPlayerMessage(class_2561.method_43470(stunMessageSetting.getValue().replace("{player}", entity.method_5477().getString()))
					.method_54663(0xB48CF0));
		}
	}
}

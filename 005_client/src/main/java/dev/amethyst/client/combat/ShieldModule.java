/*
 * Client-side shield handling: it plays shield block and break sounds, shows other players'
 * blocking pose, tints held shields by state, and detects stuns, meaning an axe hit that disables
 * a shield followed by another damaging hit on the same target. Static hooks such as recordAttack,
 * onEntityStatus, onSoundPlayed and onHit look up the active instance through getInstance and do
 * nothing while the module is off. Attacks go into recentHits. Shield-break signals go through
 * registerHit, which fills disabledUntil and opens HitWindow entries in pendingHits. onTick then
 * writes use state into other players and runs checkStuns, which confirms a window against a later
 * hit and raises the alert. All tracked state is cleared on disable or while no world or player is
 * present.
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.ui.ScreenManager;
import dev.amethyst.client.config.Settings.BooleanSetting;
import dev.amethyst.client.config.Settings.ChoiceSetting;
import dev.amethyst.client.config.Settings.ColorSetting;
import dev.amethyst.client.config.Settings.DoubleSetting;
import dev.amethyst.client.config.Settings.SectionHeader;
import dev.amethyst.client.config.Settings.TextSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.mixin.LivingEntityUseAccessor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * Shield handling on the client: shield sounds and always-visible blocking for other
 * players, shield tints by state (ready, disabled, raising, blocking), and stun
 * detection: an axe hit that disables a shield, followed by another hit on the same target.
 */
public final class ShieldModule extends Module {

    /**
     * getInstance looks the module up in ModuleRegistry by this info's id.
     */
    public static final ModuleInfo INFO = new ModuleInfo("shield", "Shield",
            "Shield sounds and blocking that always shows (from Shield Fixes), "
                    + "shield colours (like ShieldStatus), and an alert when you stun "
                    + "a player: shield disabled with an axe, then hit.",
            Category.COMBAT, false, false);

    /**
     * onEntityStatus reacts to this status byte and to no other.
     */
    private static final byte SHIELD_BREAK_STATUS = 30;
    /**
     * syncUseItems writes MAX_USE_TICKS minus the ticks a player has held the shield up, so the
     * remaining count falls by one each tick; after 10 ticks it is 71990.
     */
    private static final int MAX_USE_TICKS = 72000;

    /**
     * registerHit marks another player's shield as disabled until now plus this many milliseconds;
     * isDisabled drops the entry once that time has passed.
     */
    private static final long DISABLE_MS = 5000;

    // Compares the target game version against the supported ones.
    private static final boolean GAME_VERSION_SUPPORTED = "1.21.4".equals("1.21.1") || "1.21.4".equals("1.21.3")
            || "1.21.4".equals("1.21.4");

    // When these mods are installed, they do their part themselves.
    private static final boolean SHIELD_FIXES_LOADED =
            FabricLoader.getInstance().isModLoaded("shieldfixes");
    /**
     * When this is set, getShieldColor returns 0 for every shield.
     */
    private static final boolean SHIELD_STATUS_LOADED =
            FabricLoader.getInstance().isModLoaded("shieldstatus");

    private final SectionHeader soundsSetting = registerSetting(new SectionHeader("General"));
    /**
     * Gates the block and break sounds, together with shouldHandleBlocking.
     */
    private final BooleanSetting soundsEnabled =
            registerSetting(new BooleanSetting("sounds", "Shield sounds (blocked and disabled)", true));
    /**
     * Gates syncUseItems in onTick.
     */
    private final BooleanSetting blockingEnabled =
            registerSetting(new BooleanSetting("blocking", "Always show players blocking", true));

    private final SectionHeader colorsSetting = registerSetting(new SectionHeader("Colours"));
    private final BooleanSetting colorsEnabled =
            registerSetting(new BooleanSetting("colors", "Shield colours", true));
    /**
     * getShieldColor returns 0 for the local player when "Only others" is chosen and for other
     * players when "Only me" is chosen; "Everyone" tints both.
     */
    private final ChoiceSetting colorsFor = (ChoiceSetting) registerSetting(new ChoiceSetting(
            "colors_for", "Colour shields of", "Everyone", "Everyone", "Only me", "Only others"))
            .visibleWhen(colorsEnabled::getValue);
    /** Only disabled shields get coloured. */
    private final BooleanSetting colorsDisabledOnly = (BooleanSetting) registerSetting(new BooleanSetting(
            "colors_disabled_only", "Only colour disabled shields", false))
            .visibleWhen(colorsEnabled::getValue);
    /**
     * Used for an idle shield, and for raising or blocking when their own colour toggles are off.
     * getShieldColor ORs 0xff000000 into every colour it returns, so the alpha byte stored here
     * has no effect.
     */
    private final ColorSetting readyColour = (ColorSetting) registerSetting(new ColorSetting("color_ready", "Ready colour", 0xFF55FF55))
            .visibleWhen(() -> colorsEnabled.getValue() && !colorsDisabledOnly.getValue());
    /**
     * Stays visible under colorsDisabledOnly because the disabled colour is still applied then.
     */
    private final ColorSetting disabledColour = (ColorSetting) registerSetting(new ColorSetting("color_disabled", "Disabled colour", 0xFFFF5555))
            .visibleWhen(colorsEnabled::getValue);
    /** Separate colour while the shield is being raised. */
    private final BooleanSetting colorsRaising = (BooleanSetting) registerSetting(new BooleanSetting(
            "colors_raising", "Own colour while raising", false))
            .visibleWhen(() -> colorsEnabled.getValue() && !colorsDisabledOnly.getValue());
    private final ColorSetting raisingColour = (ColorSetting) registerSetting(new ColorSetting("color_raising", "Raising colour", 0xFFFFFF55))
            .visibleWhen(() -> colorsEnabled.getValue() && !colorsDisabledOnly.getValue() && colorsRaising.getValue());
    /** Separate colour while the shield is blocking. */
    private final BooleanSetting colorsBlocking = (BooleanSetting) registerSetting(new BooleanSetting(
            "colors_blocking", "Own colour while blocking", false))
            .visibleWhen(() -> colorsEnabled.getValue() && !colorsDisabledOnly.getValue());
    private final ColorSetting blockingColour = (ColorSetting) registerSetting(new ColorSetting("color_blocking", "Blocking colour", 0xFF55AAFF))
            .visibleWhen(() -> colorsEnabled.getValue() && !colorsDisabledOnly.getValue() && colorsBlocking.getValue());

    private final SectionHeader stunSetting = registerSetting(new SectionHeader("Stun detection"));
    private final BooleanSetting stunEnabled =
            registerSetting(new BooleanSetting("stun", "Stun detection", false));
    /**
     * checkStuns multiplies this by 1000, so 1.5 gives 1500 ms, the longest gap allowed between
     * the axe hit and the follow-up hit.
     */
    private final DoubleSetting stunWindow = (DoubleSetting) registerSetting(new DoubleSetting(
            "stun_window", "Follow-up hit within", 1.5, 0.5, 3.0, 0.1, " s"))
            .visibleWhen(stunEnabled::getValue);
    /**
     * playStunFeedback plays a sound on "Sound", sends a chat line on "Chat", and does nothing on
     * any other choice.
     */
    private final ChoiceSetting alertMode = (ChoiceSetting) registerSetting(new ChoiceSetting(
            "stun_alert", "Stun alert", "Sound", "Sound", "Chat", "Off"))
            .visibleWhen(stunEnabled::getValue);
    /**
     * playStunFeedback maps these names in a switch; "Ding" falls through to the default sound.
     */
    private final ChoiceSetting alertSound = (ChoiceSetting) registerSetting(new ChoiceSetting(
            "stun_sound", "Sound", "Ding", "Ding", "Orb", "Level up", "Bell", "Anvil"))
            .visibleWhen(() -> stunEnabled.getValue() && alertMode.isSelected("Sound"));
    /**
     * Percent; playStunFeedback divides it by 100 and skips the sound when the result is 0.
     */
    private final DoubleSetting volume = (DoubleSetting) registerSetting(new DoubleSetting(
            "stun_volume", "Volume", 100.0, 0.0, 100.0, 5.0, "%"))
            .visibleWhen(() -> stunEnabled.getValue() && alertMode.isSelected("Sound"));
    /**
     * playStunFeedback replaces {player} with the stunned entity's name.
     */
    private final TextSetting alertMessage = (TextSetting) registerSetting(new TextSetting(
            "stun_message", "Message ({player} for the name)", "Stunned {player}!", 80))
            .visibleWhen(() -> stunEnabled.getValue() && alertMode.isSelected("Chat"));

    /**
     * Ticks each other player has kept a shield in use, keyed by UUID. An entry is removed when
     * the player stops using the shield, so the next raise starts again at 1.
     */
    private final Map<UUID, Integer> useCounts = new HashMap<>();

    /**
     * attackerId holds the id of the entity that was hit, since recordAttack stores
     * victim.method_5628(). time is in milliseconds from now(). axe comes from the attacker's
     * held-item tag check. totalHealth is the victim's getTotalHealth when the hit was recorded.
     */
    private record RecentHit(int attackerId, long time, boolean axe, float totalHealth) {}

    /**
     * Oldest first; recordAttack trims it to at most 32 entries that are no older than 3 seconds.
     */
    private final ArrayDeque<RecentHit> recentHits = new ArrayDeque<>();

    /** An open stun window for an entity whose shield was just disabled by an axe hit. */
    private static final class HitWindow {
        /**
         * Time of the axe hit that opened the window; checkStuns measures the follow-up gap and
         * the expiry from here.
         */
        final long startTime;
        /**
         * Time the shield disable was seen; registerHit compares against it to ignore a second
         * disable signal for the same event.
         */
        final long endTime;
        /**
         * The entity's field_6235 at the last check; checkStuns counts a rise over this as damage
         * and then stores the new value.
         */
        int hurtTime;

        HitWindow(long startTime, long endTime, int hurtTime) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.hurtTime = hurtTime;
        }
    }

    /**
     * Open windows keyed by entity id. registerHit adds them; checkStuns removes them on a
     * confirmed stun or on expiry.
     */
    private final Map<Integer, HitWindow> pendingHits = new HashMap<>();
    /**
     * Expiry time in milliseconds per entity id, for players other than the local one only.
     */
    private final Map<Integer, Long> disabledUntil = new HashMap<>();

    /**
     * Set when a hit sound is credited to the local player. checkStuns accepts a follow-up when
     * this is later than that hit's time.
     */
    private long lastAttackTime;
    /**
     * Goes up by one for each confirmed stun; reset() leaves it untouched.
     */
    private int stunCount;

    public ShieldModule() {
        super(INFO);
    }

    /**
     * Null when the module is not registered, when the registered module is another type, or when
     * it is inactive.
     */
    private static ShieldModule getInstance() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.peekModule() instanceof ShieldModule module && module.isActive()
                ? module : null;
    }

    /**
     * Wall-clock milliseconds; every stored time in this class comes from here.
     */
    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Adds method_6032 and method_6067 for living entities and returns 0 for anything else.
     */
    private static float getTotalHealth(class_1297 entity) {
        return entity instanceof class_1309 living ? living.method_6032() + living.method_6067() : 0;
    }

    /**
     * Clamped to 50–1000 ms, and 100 when there is no connection, local player or list entry. For
     * example, 20 becomes 50 and 1500 becomes 1000.
     */
    private static long getPing() {
        class_310 mc = class_310.method_1551();
        var connection = mc.method_1562();
        class_640 info = connection != null && mc.field_1724 != null
                ? connection.method_2871(mc.field_1724.method_5667()) : null;
        return info == null ? 100 : Math.max(50, Math.min(1000, info.method_2959()));
    }

    /** Shield Fixes does this itself when it is installed. */
    private boolean shouldHandleBlocking() {
        return !SHIELD_FIXES_LOADED;
    }

    /**
     * Called when a player attacks an entity: plays the block sound when a blocking player
     * faces a non-axe attacker, and records the hit for stun detection.
     */
    public static void recordAttack(class_1657 attacker, class_1297 victim) {
        ShieldModule module = getInstance();
        if (module == null) {
            return;
        }
        long now = now();
        // Checks the attacker's held item against an item tag; only hits flagged this way can open
        // a stun window in registerHit.
        boolean axe = attacker.method_6047().method_31573(class_3489.field_42612);

        if (module.soundsEnabled.getValue() && module.shouldHandleBlocking()
                && GAME_VERSION_SUPPORTED
                && victim instanceof class_1657 target && target.method_6039()) {
            // A non-axe hit on a player who is blocking and facing the attacker gets the block
            // sound locally.
            boolean facingAttacker = isFacing(target, attacker.method_19538());
            if (facingAttacker && !axe) {
                playSound(target, "item.shield.block");
            }
        }

        // The hit is recorded whatever the sound settings are, so stun detection works even with
        // Shield Fixes installed.
        module.recentHits.addLast(new RecentHit(victim.method_5628(), now, axe, getTotalHealth(victim)));
        // After addLast the deque holds the new entry, whose age is 0, so peekFirst is never null
        // and the loop stops at the new entry at the latest. With 33 entries, the oldest is
        // dropped.
        while (module.recentHits.size() > 32 || now - module.recentHits.peekFirst().time > 3000) {
            module.recentHits.removeFirst();
        }
    }

    /**
     * Called for an entity status from the server; the shield-break status plays the break
     * sound and marks the entity's shield as disabled.
     */
    public static void onEntityStatus(class_1297 entity, byte status) {
        ShieldModule module = getInstance();
        if (module == null) {
            return;
        }

        // Only living entities count. The break sound depends on the settings, but registerHit
        // runs either way.
        if (status == SHIELD_BREAK_STATUS && entity instanceof class_1309 living) {
            if (module.soundsEnabled.getValue() && module.shouldHandleBlocking()) {
                playSound(living, "item.shield.break");
            }
            module.registerHit(living);
        }
    }

    /**
     * Called for a sound played by the server at a position. A shield break sound marks the
     * nearest fitting entity as disabled; a hit sound at the local player is remembered.
     */
    public static void onSoundPlayed(String id, double x, double y, double z) {
        ShieldModule module = getInstance();
        class_310 mc = class_310.method_1551();
        // Sound ids outside the "minecraft:" namespace are ignored, and so is everything while no
        // world or player exists.
        if (module == null || mc.field_1687 == null || mc.field_1724 == null
                || !id.startsWith("minecraft:")) {
            return;
        }
        String sound = id.substring("minecraft:".length());
        class_243 at = new class_243(x, y, z);

        if (sound.equals("item.shield.break")) {
            // The nearest other player holding a shield, up to 2.5 blocks away.
            class_1309 best = null;
            // 6.25 is the square of the 2.5-block limit, so method_1025 values are compared
            // squared.
            double bestDistance = 6.25;
            for (class_1657 player : mc.field_1687.method_18456()) {
                double distance = player.method_19538().method_1025(at);
                if (player != mc.field_1724 && distance < bestDistance
                        && (player.method_6047().method_31574(class_1802.field_8255)
                                || player.method_6079().method_31574(class_1802.field_8255))) {
                    best = player;
                    bestDistance = distance;
                }
            }
            // A recently hit entity that is even closer wins.
            for (RecentHit hit : module.recentHits) {
                if (mc.field_1687.method_8469(hit.attackerId) instanceof class_1309 attacker
                        && attacker != mc.field_1724) {
                    double distance = attacker.method_19538().method_1025(at);
                    if (distance < bestDistance) {
                        best = attacker;
                        bestDistance = distance;
                    }
                }
            }
            // Null means no candidate was within range, so nothing is marked.
            if (best != null) {
                module.registerHit(best);
            }
        } else if (sound.startsWith("entity.player.attack.") && !sound.equals("entity.player.attack.nodamage")) {
            // A hit sound at the local player, unless a pending stun target is closer to it.
            double distance = mc.field_1724.method_19538().method_1025(at);
            // If an entity with an open stun window is closer to the sound than the local player,
            // the sound is left to it and lastAttackTime stays unchanged.
            if (distance < 2.25 && !hasNearbyAttacker(module, mc, at, distance)) {
                module.lastAttackTime = now();
            }
        }
    }

    /** Whether the player faces the given position, so a shield would block from there. */
    private static boolean isFacing(class_1657 player, class_243 from) {
        class_243 look = player.method_5828(1.0F);
        class_243 toPlayer = from.method_1035(player.method_19538()).method_1029();
        // Zeroing y leaves only the horizontal direction. Only the sign of the test below matters,
        // so the vector is not normalised again.
        class_243 direction = new class_243(toPlayer.field_1352, 0.0, toPlayer.field_1350);
        return direction.method_1026(look) < 0.0;
    }

    /**
     * Marks the entity's shield as disabled and, with stun detection on, opens a stun window
     * when a recent axe hit on it fits.
     */
    private void registerHit(class_1309 entity) {
        long now = now();
        class_310 mc = class_310.method_1551();

        // The local player is never stored here; getShieldColor reads its state from the stack
        // itself.
        if (entity instanceof class_1657 && entity != mc.field_1724) {
            disabledUntil.put(entity.method_5628(), now + DISABLE_MS);
        }

        if (!stunEnabled.getValue()) {
            return;
        }
        HitWindow ongoing = pendingHits.get(entity.method_5628());
        // A break status and a break sound for the same disable, for example at 1000 ms and 1120
        // ms, are 120 ms apart. That is under 300, so only one window opens.
        if (ongoing != null && now - ongoing.endTime < 300) {
            return;
        }
        // With a ping of 100 the axe hit must be at most 550 ms old. The clamp in getPing caps
        // this at 1450.
        long axeWindow = Math.min(1_500, getPing() + 450);
        // Oldest first, so the earliest axe hit on this entity inside axeWindow becomes the window
        // start. A window already open for the entity is replaced.
        for (RecentHit hit : recentHits) {
            if (hit.attackerId == entity.method_5628() && hit.axe && now - hit.time <= axeWindow) {
                pendingHits.put(entity.method_5628(), new HitWindow(hit.time, now, entity.field_6235));
                break;
            }
        }
    }

    /** Whether an axe has disabled this player's shield. */
    private boolean isDisabled(class_1657 player) {
        Long until = disabledUntil.get(player.method_5628());
        if (until == null) {
            return false;
        }
        // The entry is dropped when it has expired, or when the player is using a shield again,
        // because a raised shield means it is no longer disabled.
        if (now() > until || player.method_6115() && player.method_6030().method_31574(class_1802.field_8255)) {
            disabledUntil.remove(player.method_5628());
            return false;
        }
        return true;
    }

    /**
     * Tint for a shield stack held by a player, by its state; 0 leaves the shield untinted.
     */
    public static int getShieldColor(class_1297 entity, class_1799 stack) {
        ShieldModule module = getInstance();
        if (module == null || SHIELD_STATUS_LOADED || !module.colorsEnabled.getValue()
                || stack == null || !stack.method_31574(class_1802.field_8255)
                || !(entity instanceof class_1657 player)) {
            return 0;
        }
        boolean onSelf = player == class_310.method_1551().field_1724;
        if (onSelf ? module.colorsFor.isSelected("Only others") : module.colorsFor.isSelected("Only me")) {
            return 0;
        }
        // The local player's disabled state comes from method_7357 checked on the stack; other
        // players use disabledUntil.
        boolean disabled = onSelf ? player.method_7357().method_7904(stack) : module.isDisabled(player);
        // Disabled takes priority over every other state; with colorsDisabledOnly, nothing else is
        // tinted.
        if (disabled) {
            return module.disabledColour.getIntValue() | 0xff000000;
        }
        if (module.colorsDisabledOnly.getValue()) {
            return 0;
        }
        // The stack counts as in use when it is the active item or the item in the active hand.
        // method_6039 then chooses between the blocking and raising colours.
        if (player.method_6115() && (player.method_6030() == stack || player.method_5998(player.method_6058()) == stack)) {
            if (player.method_6039()) {
                return (module.colorsBlocking.getValue() ? module.blockingColour.getIntValue()
                                                         : module.readyColour.getIntValue()) | 0xff000000;
            }
            return (module.colorsRaising.getValue() ? module.raisingColour.getIntValue()
                                                    : module.readyColour.getIntValue()) | 0xff000000;
        }
        return module.readyColour.getIntValue() | 0xff000000;
    }

    public static int getStunCount() {
        ShieldModule module = getInstance();
        // Returns -1 while the module is off, so callers can tell that apart from zero stuns.
        return module == null ? -1 : module.stunCount;
    }

    public static void onHit(class_1309 entity) {
        ShieldModule module = getInstance();
        if (module != null) {
            // Sends a hit straight to registerHit, the same path that shield-break statuses and
            // sounds take.
            module.registerHit(entity);
        }
    }

    /** Whether this module's own shield handling applies: supported version and no Shield Fixes. */
    public static boolean isBuiltInHandlingEnabled() {
        return GAME_VERSION_SUPPORTED && !SHIELD_FIXES_LOADED;
    }

    /**
     * bestDistance is the squared distance from the local player to the sound. Returns true as
     * soon as any loaded entity with an open window is strictly closer; ids that no longer resolve
     * are skipped.
     */
    private static boolean hasNearbyAttacker(ShieldModule module, class_310 mc, class_243 at, double bestDistance) {
        for (var entry : module.pendingHits.entrySet()) {
            class_1297 attacker = mc.field_1687.method_8469(entry.getKey());
            if (attacker != null && attacker.method_19538().method_1025(at) < bestDistance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the raised shield and a growing use time into other players each tick, so their
     * blocking pose shows.
     */
    private void syncUseItems(class_310 mc) {
        for (class_1657 player : mc.field_1687.method_18456()) {
            if (player == mc.field_1724) {
                continue;
            }
            // Players who are not using an item get the empty stack, which fails the shield check
            // below.
            class_1799 usingItem = player.method_6115() ? player.method_5998(player.method_6058()) : class_1799.field_8037;
            if (!usingItem.method_31574(class_1802.field_8255)) {
                useCounts.remove(player.method_5667());
                continue;
            }
            // merge stores 1 on the first tick and adds one on each tick after that.
            int count = useCounts.merge(player.method_5667(), 1, Integer::sum);
            LivingEntityUseAccessor accessor = (LivingEntityUseAccessor) player;
            accessor.amethyst$setUseItem(usingItem);
            accessor.amethyst$setUseItemRemaining(MAX_USE_TICKS - count);
        }
        // Only above 64 entries are UUIDs that no longer resolve in the world pruned, which avoids
        // a scan every tick.
        if (useCounts.size() > 64) {
            useCounts.keySet().removeIf(uuid -> mc.field_1687.method_18470(uuid) == null);
        }
    }

    /**
     * Matches each open stun window with a later hit on the same entity that did damage;
     * windows that run out are dropped.
     */
    private void checkStuns(class_310 mc) {
        long now = now();
        long ping = getPing();
        // For example, 1.5 s gives 1500 ms.
        long window = (long) (stunWindow.getDoubleValue() * 1000);
        Iterator<Map.Entry<Integer, HitWindow>> it = pendingHits.entrySet().iterator();

        while (it.hasNext()) {
            var entry = it.next();
            HitWindow current = entry.getValue();
            class_1297 entity = mc.field_1687.method_8469(entry.getKey());

            // A window is dropped once its entity is gone or no longer living, or once start +
            // window + ping + 600 has passed; with a 1500 ms window and 100 ms ping, that is 2200
            // ms after the axe hit.
            if (!(entity instanceof class_1309 living) || now > current.startTime + window + ping + 600) {
                it.remove();
                continue;
            }

            // Damage shows as a rise in field_6235 since the previous check; storing the value
            // here makes each rise count once.
            boolean damaged = living.field_6235 > current.hurtTime;
            current.hurtTime = living.field_6235;
            float totalHealth = getTotalHealth(living);

            for (RecentHit followUp : recentHits) {
                // A follow-up needs the same entity, a time strictly after the axe hit (so the axe
                // hit never counts itself), a gap within the window, and an age within ping + 600.
                // It also needs evidence of damage: a rise in the hurt counter, total health below
                // its value when the follow-up was recorded, or a hit sound credited to the local
                // player after it.
                if (followUp.attackerId == entry.getKey() && followUp.time > current.startTime
                        && followUp.time - current.startTime <= window
                        && now - followUp.time <= ping + 600
                        && (damaged || totalHealth < followUp.totalHealth - 0.01f
                                || lastAttackTime > followUp.time)) {
                    // One stun per window; the break moves on to the next window.
                    it.remove();
                    stunCount++;
                    playStunFeedback(living);
                    break;
                }
            }
        }
    }

    private void playStunFeedback(class_1309 target) {
        if (alertMode.isSelected("Sound")) {
            // Converts the percent setting to a 0–1 volume.
            float soundVolume = volume.getFloatValue() / 100F;
            if (soundVolume > 0) {
                class_3414 soundEvent = switch (alertSound.getSelected()) {
                    case "Orb" -> class_3417.field_14627;
                    case "Level up" -> class_3417.field_14709;
                    case "Bell" -> class_3417.field_17265;
                    case "Anvil" -> class_3417.field_14833;
                    default -> class_3417.field_15224;
                };
                class_310.method_1551().method_1483()
                        .method_4873(class_1109.method_4757(soundEvent, 1.0F, soundVolume));
            }
        } else if (alertMode.isSelected("Chat")) {
            String text = alertMessage.getValue().replace("{player}", target.method_5477().getString());
            ScreenManager.addMessage(class_2561.method_43470(text).method_54663(0xB48CF0));
        }
    }

    /** Plays a sound locally at the entity's position. */
    private static void playSound(class_1309 source, String id) {
        // Nothing plays when no world is loaded.
        class_638 world = class_310.method_1551().field_1687;
        if (world != null) {
            class_3414 sound = class_3414.method_47908(class_2960.method_60656(id));
            // Pitch is 0.8 plus 0.4 times a value from the world's random source.
            world.method_8486(source.method_23317(), source.method_23318(), source.method_23321(), sound, source.method_5634(),
                    1.0F, 0.8F + world.method_8409().method_43057() * 0.4F, false);
        }
    }

    /**
     * Clears tracked state but leaves stunCount and lastAttackTime as they are.
     */
    private void reset() {
        useCounts.clear();
        recentHits.clear();
        pendingHits.clear();
        disabledUntil.clear();
    }

    @Override
    protected void onDisable() {
        reset();
    }

    @Override
    public void onTick() {
        class_310 mc = class_310.method_1551();
        // Without a world or player, tracked state is cleared so its entity ids are not matched
        // against entities in the next world.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            reset();
            return;
        }
        if (blockingEnabled.getValue() && shouldHandleBlocking()) {
            syncUseItems(mc);
        }
        // checkStuns runs only while at least one window is open.
        if (!pendingHits.isEmpty()) {
            checkStuns(mc);
        }
        // Expired entries are swept only above 32; below that, isDisabled removes them when it
        // reads them.
        if (disabledUntil.size() > 32) {
            long now = now();
            disabledUntil.values().removeIf(until -> now > until);
        }
    }
}

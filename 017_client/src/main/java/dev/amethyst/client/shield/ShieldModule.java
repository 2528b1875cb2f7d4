package dev.amethyst.client.shield;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.GroupSetting;
import dev.amethyst.client.config.setting.ModeSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.config.setting.TextSetting;
import dev.amethyst.client.mixin.LivingEntityUseAccessor;
import dev.amethyst.client.module.BaseModule;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.compat.ClientHelper;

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
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;

/**
 * Shield module. Three parts:
 * <ul>
 *   <li><b>Sounds</b> (Shield Fixes) - the shield-block sound when an attack hits a raised shield, and
 *       the shield-break sound for a disable - plus a toggle that always shows other players
 *       blocking.</li>
 *   <li><b>Colours</b> (ShieldStatus) - recolours shield items by state; off entirely when
 *       ShieldStatus is installed.</li>
 *   <li><b>Stun detection</b> - infers "you stunned them" (shield disabled with an axe, your
 *       follow-up then lands) and fires a sound or chat alert.</li>
 * </ul>
 */
public final class ShieldModule extends BaseModule {

    public static final ModuleInfo INFO = new ModuleInfo(
            "shield", "Shield", "Shield sounds and blocking that always shows (from Shield Fixes), shield colours (like ShieldStatus), and an alert when you stun a player: shield disabled with an axe, then hit.",
            Category.COMBAT, false, false);

    /** Server entity-status byte for a shield break ("shield disabled"). */
    private static final byte SHIELD_BREAK_STATUS = 30;
    /** Plenty of ticks remaining to fake while a player is continuously using. */
    private static final int USE_DURATION_TICKS = 72000;
    /** How long (ms) a player's shield counts as disabled after a break. */
    private static final long BLOCK_MEMORY_MS = 5000;
    private static final boolean SUPPORTED_VERSION =
            "1.21.10".equals("1.21.1")
                    || "1.21.10".equals("1.21.3")
                    || "1.21.10".equals("1.21.4");
    /** Shield Fixes owns the shield sounds and the always-visible blocking there - stay out entirely. */
    private static final boolean SHIELDFIXES_LOADED = FabricLoader.getInstance().isModLoaded("shieldfixes");
    /** ShieldStatus owns the colours here - Amethyst only ever colours items when it is absent. */
    private static final boolean SHIELDSTATUS_LOADED = FabricLoader.getInstance().isModLoaded("shieldstatus");

    // --- settings ---
    private final GroupSetting generalGroup = addSetting(new GroupSetting("General"));
    private final BooleanSetting soundsSetting = addSetting(new BooleanSetting("sounds", "Shield sounds (blocked and disabled)", true));
    private final BooleanSetting blockingSetting = addSetting(new BooleanSetting("blocking", "Always show players blocking", true));

    private final GroupSetting coloursGroup = addSetting(new GroupSetting("Colours"));
    private final BooleanSetting colourSetting = addSetting(new BooleanSetting("colors", "Shield colours", true));
    private final ModeSetting colorsForSetting = (ModeSetting) addSetting(new ModeSetting("colors_for", "Colour shields of", "Everyone", "Everyone", "Only me", "Only others"))
            .visibleWhen(colourSetting::getValue);
    private final BooleanSetting disabledOnlySetting = (BooleanSetting) addSetting(new BooleanSetting("colors_disabled_only", "Only colour disabled shields", false))
            .visibleWhen(colourSetting::getValue);
    private final ColorSetting readyColour = (ColorSetting) addSetting(new ColorSetting("color_ready", "Ready colour", 0xFF55FF55))
            .visibleWhen(() -> colourSetting.getValue() && !disabledOnlySetting.getValue());
    private final ColorSetting disabledColour = (ColorSetting) addSetting(new ColorSetting("color_disabled", "Disabled colour", 0xFFFF5555))
            .visibleWhen(colourSetting::getValue);
    private final BooleanSetting raisingOwnSetting = (BooleanSetting) addSetting(new BooleanSetting("colors_raising", "Own colour while raising", false))
            .visibleWhen(() -> colourSetting.getValue() && !disabledOnlySetting.getValue());
    private final ColorSetting raisingColour = (ColorSetting) addSetting(new ColorSetting("color_raising", "Raising colour", 0xFFFFFF55))
            .visibleWhen(() -> colourSetting.getValue() && !disabledOnlySetting.getValue() && raisingOwnSetting.getValue());
    private final BooleanSetting blockingOwnSetting = (BooleanSetting) addSetting(new BooleanSetting("colors_blocking", "Own colour while blocking", false))
            .visibleWhen(() -> colourSetting.getValue() && !disabledOnlySetting.getValue());
    private final ColorSetting blockingColour = (ColorSetting) addSetting(new ColorSetting("color_blocking", "Blocking colour", 0xFF55AAFF))
            .visibleWhen(() -> colourSetting.getValue() && !disabledOnlySetting.getValue() && blockingOwnSetting.getValue());

    private final GroupSetting stunGroup = addSetting(new GroupSetting("Stun detection"));
    private final BooleanSetting stunSetting = addSetting(new BooleanSetting("stun", "Stun detection", false));
    private final NumberSetting stunWindowSetting = (NumberSetting) addSetting(new NumberSetting("stun_window", "Follow-up hit within", 1.5, 0.5, 3.0, 0.1, " s"))
            .visibleWhen(stunSetting::getValue);
    private final ModeSetting stunAlertSetting = (ModeSetting) addSetting(new ModeSetting("stun_alert", "Stun alert", "Sound", "Sound", "Chat", "Off"))
            .visibleWhen(stunSetting::getValue);
    private final ModeSetting stunSoundSetting = (ModeSetting) addSetting(new ModeSetting("stun_sound", "Sound", "Ding", "Ding", "Orb", "Level up", "Bell", "Anvil"))
            .visibleWhen(() -> stunSetting.getValue() && stunAlertSetting.is("Sound"));
    private final NumberSetting stunVolumeSetting = (NumberSetting) addSetting(new NumberSetting("stun_volume", "Volume", 100.0, 0.0, 100.0, 5.0, "%"))
            .visibleWhen(() -> stunSetting.getValue() && stunAlertSetting.is("Sound"));
    private final TextSetting stunMessageSetting = (TextSetting) addSetting(new TextSetting("stun_message", "Message ({player} for the name)", "Stunned {player}!", 80))
            .visibleWhen(() -> stunSetting.getValue() && stunAlertSetting.is("Chat"));

    // --- client-observed state ---
    private final Map<UUID, Integer> useTicksByUuid = new HashMap<>();
    private final ArrayDeque<HitRecord> recentHits = new ArrayDeque<>();
    private final Map<Integer, StunWindow> stunWindows = new HashMap<>();
    /** entity id -> epoch-ms until which the player's shield counts as disabled (set on a shield
     *  break; only kept for other players). */
    private final Map<Integer, Long> blockExpiry = new HashMap<>();
    /**
     * Set from the attack sound near us rather than from onPlayerAttack.
     */
    private long lastAttackTime;
    private int stunCount;

    public ShieldModule() {
        super(INFO);
    }

    private static ShieldModule getInstance() {
        ModuleManager.Entry entry = ModuleManager.get(INFO.getId());
        // Every hook reads the module through here, so all of them do nothing while the module is
        // disabled or not registered.
        return entry != null && entry.getModule() instanceof ShieldModule m && m.isEnabled() ? m : null;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static float totalHealth(class_1297 entity) {
        // Non-living entities count as 0, so a drop can only be seen on living ones.
        return entity instanceof class_1309 le ? le.method_6032() + le.method_6067() : 0f;
    }

    /** our ping in ms, clamped to 50..1000 (100 when unknown). */
    private static long pingMs() {
        class_310 mc = class_310.method_1551();
        class_634 net = mc.method_1562();
        class_640 info = net != null && mc.field_1724 != null
                ? net.method_2871(mc.field_1724.method_5667()) : null;
        // 100 ms is assumed when there is no connection, no local player or no entry for us.
        return info == null ? 100 : Math.max(50, Math.min(1000, info.method_2959()));
    }

    private boolean shieldFixesAbsent() {
        return !SHIELDFIXES_LOADED;
    }

    // --- static hooks ---

    /** {@code player} attacked {@code target}. */
    public static void onPlayerAttack(class_1657 player, class_1297 target) {
        ShieldModule m = getInstance();
        if (m == null) {
            return;
        }
        long now = now();
        boolean usingShield = player.method_6047().method_31573(class_3489.field_42612);
        // shield block sound: the target's shield is up and faces the attacker
        if (m.soundsSetting.getValue() && m.shieldFixesAbsent() && SUPPORTED_VERSION
                && target instanceof class_1657 attacker
                && (attacker.method_6039() && isFacingAttacker(attacker, player.method_73189()) && !usingShield)) {
            playSound(attacker, "item.shield.block");
        }
        // The health snapshot lets a later drop in health show that the follow-up hit landed.
        m.recentHits.addLast(new HitRecord(target.method_5628(), now, usingShield, totalHealth(target)));
        // trim the ring: bounded size and a 3 s age cap
        while (m.recentHits.size() > 32 || now - m.recentHits.peekFirst().time > 3000) {
            m.recentHits.removeFirst();
        }
    }

    /** An entity received a status byte. */
    public static void onEntityStatus(class_1297 entity, byte status) {
        ShieldModule m = getInstance();
        if (m == null || status != SHIELD_BREAK_STATUS || !(entity instanceof class_1309 target)) {
            return;
        }
        if (m.soundsSetting.getValue() && m.shieldFixesAbsent()) {
            playSound(target, "item.shield.break");
        }
        // The same break can also arrive as a sound in onSound; recordHit drops the repeat within
        // 300 ms.
        m.recordHit(target);
    }

    /**
     * A sound played at (x, y, z). A shield-break sound is matched to the nearest other shield holder
     * or recently hit entity; an attack sound right at our position marks our own attack.
     */
    public static void onSound(String soundId, double x, double y, double z) {
        ShieldModule m = getInstance();
        class_310 mc = class_310.method_1551();
        if (m == null || mc.field_1687 == null || mc.field_1724 == null
                || !soundId.startsWith("minecraft:")) {
            return;
        }
        String id = soundId.substring("minecraft:".length());
        class_243 pos = new class_243(x, y, z);
        if (id.equals("item.shield.break")) {
            class_1309 closest = null;
            // Squared distances throughout: 6.25 is 2.5 blocks. Other players holding a shield in
            // either hand are tried first, then recently hit entities, and the closer of either
            // wins.
            double closestDist = 6.25; // 2.5 blocks, squared
            for (class_1657 other : mc.field_1687.method_18456()) {
                double dist = other.method_73189().method_1025(pos);
                if (other != mc.field_1724 && dist < closestDist
                        && (other.method_6047().method_31574(class_1802.field_8255)
                        || other.method_6079().method_31574(class_1802.field_8255))) {
                    closest = other;
                    closestDist = dist;
                }
            }
            for (HitRecord hit : m.recentHits) {
                // The local player is never matched as the source of a break sound.
                if (mc.field_1687.method_8469(hit.entityId) instanceof class_1309 living && living != mc.field_1724) {
                    double dist = living.method_73189().method_1025(pos);
                    if (dist < closestDist) {
                        closest = living;
                        closestDist = dist;
                    }
                }
            }
            if (closest != null) {
                m.recordHit(closest);
            }
        } else if (id.startsWith("entity.player.attack.") && !id.equals("entity.player.attack.nodamage")) {
            double dist = mc.field_1724.method_73189().method_1025(pos);
            // an attack sound within 1.5 blocks of us, and not nearer to a tracked target, is our own hit
            if (dist < 2.25 && !anyWindowNear(m, mc, pos, dist)) {
                m.lastAttackTime = now();
            }
        }
    }

    /** whether an entity with an open stun window is closer to {@code pos} than {@code dist} */
    private static boolean anyWindowNear(ShieldModule m, class_310 mc, class_243 pos, double dist) {
        for (Map.Entry<Integer, StunWindow> entry : m.stunWindows.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(entry.getKey());
            if (e != null && e.method_73189().method_1025(pos) < dist) {
                return true;
            }
        }
        return false;
    }

    /** {@code target}'s shield was disabled: remember it and maybe open a stun window. */
    private void recordHit(class_1309 target) {
        long now = now();
        class_310 mc = class_310.method_1551();
        // remember the disable for other players (shield colours)
        if (target instanceof class_1657 && target != mc.field_1724) {
            // Only other players are remembered; our own disabled state comes from the item
            // cooldown.
            blockExpiry.put(target.method_5628(), now + BLOCK_MEMORY_MS);
        }
        if (!stunSetting.getValue()) {
            return;
        }
        // ignore repeat sounds within a short dedup window
        StunWindow existing = stunWindows.get(target.method_5628());
        // endTime is the moment the window opened, so a second break signal for the same entity
        // within 300 ms of it is taken as the same event and does not reopen the window.
        if (existing != null && now - existing.endTime < 300) {
            return;
        }
        // our hit must have come at most ping + 450 ms (capped at 1.5 s) before the disable
        long min = Math.min(1500, pingMs() + 450);
        // Iteration is oldest first, so the earliest qualifying hit opens the window and its time
        // becomes startTime.
        for (HitRecord hit : recentHits) {
            if (hit.entityId == target.method_5628() && hit.blocking && now - hit.time <= min) {
                stunWindows.put(target.method_5628(),
                        new StunWindow(hit.time, now, target.field_6235));
                break;
            }
        }
    }

    /** whether {@code player}'s shield counts as disabled: recently broken and not raised again */
    private boolean isBlockingShield(class_1657 player) {
        Long until = blockExpiry.get(player.method_5628());
        if (until == null) {
            return false;
        }
        // The remembered break ends early once the player is using a shield again, and the entry
        // is dropped on this read rather than left to expire.
        if (now() > until || (player.method_6115()
                && player.method_6030().method_31574(net.minecraft.class_1802.field_8255))) {
            blockExpiry.remove(player.method_5628());
            return false;
        }
        return true;
    }

    // --- colours ---

    /**
     * Tint colour (ARGB) for a shield held by a player, or 0 to leave it untinted (also when
     * inactive or ShieldStatus is installed).
     */
    public static int colourFor(class_1297 entity, class_1799 stack) {
        ShieldModule m = getInstance();
        if (m == null || SHIELDSTATUS_LOADED || !m.colourSetting.getValue() || stack == null
                || !stack.method_31574(class_1802.field_8255)
                || !(entity instanceof class_1657 player)) {
            return 0;
        }
        boolean self = player == class_310.method_1551().field_1724;
        if (self ? m.colorsForSetting.is("Only others") : m.colorsForSetting.is("Only me")) {
            return 0;
        }
        // Our own shield counts as disabled by its item cooldown, other players' shields by the
        // remembered break time.
        if (self ? player.method_7357().method_7904(stack) : m.isBlockingShield(player)) {
            // Forcing full alpha keeps every tint non-zero, since 0 is the value for leaving the
            // shield untinted.
            return m.disabledColour.getValue() | 0xFF000000;
        }
        if (m.disabledOnlySetting.getValue()) {
            return 0;
        }
        // Compared by identity: only the very stack being used gets the raising or blocking
        // colour, not a second shield in the other hand.
        boolean local = player.method_6115() && (player.method_6030() == stack
                || player.method_5998(player.method_6058()) == stack);
        if (local) {
            if (player.method_6039()) {
                return (m.blockingOwnSetting.getValue() ? m.blockingColour.getValue() : m.readyColour.getValue()) | 0xFF000000;
            }
            return (m.raisingOwnSetting.getValue() ? m.raisingColour.getValue() : m.readyColour.getValue()) | 0xFF000000;
        }
        return m.readyColour.getValue() | 0xFF000000;
    }

    /** Stuns detected so far, or -1 while the module is inactive. */
    public static int getStunCount() {
        ShieldModule m = getInstance();
        return m == null ? -1 : m.stunCount;
    }

    /** Records a shield disable of {@code entity}. */
    public static void onShieldDisabled(class_1309 entity) {
        ShieldModule m = getInstance();
        if (m != null) {
            m.recordHit(entity);
        }
    }

    public static boolean isSupported() {
        return SUPPORTED_VERSION && !SHIELDFIXES_LOADED;
    }

    // --- tick: fake use-state for other players' shields, count and alert stuns ---

    @Override
    public void onTick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            // Without a world or player all tracked entity ids and timings are dropped; stunCount
            // is kept.
            clearState();
            return;
        }
        if (blockingSetting.getValue() && shieldFixesAbsent()) {
            updateUseTicks(mc);
        }
        if (!stunWindows.isEmpty()) {
            checkStunWindows(mc);
        }
        // Expired entries are swept only past 32 entries; below that they are dropped lazily when
        // read.
        if (blockExpiry.size() > 32) {
            long now = now();
            blockExpiry.values().removeIf(until -> now > until);
        }
    }

    /** keep other players' raised shields in use on the client, counting up their use time */
    private void updateUseTicks(class_310 mc) {
        for (class_1657 player : mc.field_1687.method_18456()) {
            if (player == mc.field_1724) {
                continue;
            }
            // Players not using an item are treated as not holding a shield up and lose their
            // counter.
            class_1799 useStack = player.method_6115() ? player.method_5998(player.method_6058()) : class_1799.field_8037;
            if (!useStack.method_31574(net.minecraft.class_1802.field_8255)) {
                useTicksByUuid.remove(player.method_5667());
                continue;
            }
            // The counter grows by one each consecutive tick the shield stays in use and resets
            // once the player stops, so after 20 ticks the remaining use time is set to 72000 - 20
            // = 71980.
            int useTicks = useTicksByUuid.merge(player.method_5667(), 1, Integer::sum);
            LivingEntityUseAccessor accessor = (LivingEntityUseAccessor) player;
            accessor.amethyst$setUseItem(useStack);
            // Remaining use time counts down from USE_DURATION_TICKS as the use time counts up.
            accessor.amethyst$setUseItemRemaining(USE_DURATION_TICKS - useTicks);
        }
        // Entries for players no longer in the world are only swept once more than 64 have built
        // up.
        if (useTicksByUuid.size() > 64) {
            useTicksByUuid.keySet().removeIf(uuid -> mc.field_1687.method_18470(uuid) == null);
        }
    }

    /** a hit inside the stun window that meets the discriminator is a probably-stun */
    private void checkStunWindows(class_310 mc) {
        long now = now();
        long ping = pingMs();
        // Window setting in seconds to ms: 1.5 becomes 1500.
        long maxGap = (long) (stunWindowSetting.getValue() * 1000.0);
        Iterator<Map.Entry<Integer, StunWindow>> iterator = stunWindows.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, StunWindow> entry = iterator.next();
            StunWindow window = entry.getValue();
            if (!(mc.field_1687.method_8469(entry.getKey()) instanceof class_1309 target)
                    || now > window.startTime + maxGap + ping + 600) {
                iterator.remove();
                continue;
            }
            int hurtTime = target.field_6235;
            // A higher hurt timer than last tick means the target was hurt again since the
            // previous check.
            boolean hurtReset = hurtTime > window.lastHurtTime;
            window.lastHurtTime = hurtTime;
            float health = totalHealth(target);
            for (HitRecord hit : recentHits) {
                // Only hits after the opening hit, at most maxGap after it, and no older than ping
                // + 600 ms count; with a 1.5 s window and 100 ms ping a hit must land within 1500
                // ms of the opening hit and be checked within 700 ms.
                if (hit.entityId != entry.getKey() || hit.time <= window.startTime
                        || hit.time - window.startTime > maxGap
                        || now - hit.time > ping + 600) {
                    continue;
                }
                // Any one of three signals counts as the follow-up landing: the hurt timer rose
                // since the last tick, the health total fell below the hit's snapshot by more than
                // 0.01, or one of our own attack sounds came after the hit.
                boolean hurt = hurtReset || health < hit.health - 0.01f || lastAttackTime > hit.time;
                if (hurt) {
                    // The window is removed before alerting so one stun is counted and announced
                    // only once.
                    iterator.remove();
                    stunCount++;
                    playStunAlert(target);
                    break;
                }
            }
        }
    }

    private void playStunAlert(class_1309 target) {
        if (stunAlertSetting.is("Sound")) {
            float volume = stunVolumeSetting.getFloat() / 100f;
            // At 0 % volume nothing is played.
            if (volume <= 0) {
                return;
            }
            class_3414 sound = switch (stunSoundSetting.getMode()) {
                case "Orb" -> class_3417.field_14627;
                case "Level up" -> class_3417.field_14709;
                case "Bell" -> class_3417.field_17265;
                case "Anvil" -> class_3417.field_14833;
                // "Ding" and any other unlisted mode fall back to this sound.
                default -> class_3417.field_15224;
            };
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4757(sound, 1f, volume));
        } else if (stunAlertSetting.is("Chat")) {
            ClientHelper.sendPlayerMessage(class_2561
                    .method_43470(stunMessageSetting.getText().replace("{player}", target.method_5477().getString()))
                    .method_54663(0xB48CF0));
        }
    }

    /** horizontal facing test between {@code player}'s look and {@code attackerPos} (dot product) */
    private static boolean isFacingAttacker(class_1657 player, class_243 attackerPos) {
        class_243 look = player.method_5828(1f);
        class_243 toAttacker = attackerPos.method_1035(player.method_73189()).method_1029();
        // Only the sign of the dot product matters; the offset's y component is dropped before the
        // test.
        return new class_243(toAttacker.field_1352, 0, toAttacker.field_1350).method_1026(look) < 0;
    }

    private static void playSound(class_1309 source, String soundId) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }
        var sound = class_3414.method_47908(class_2960.method_60656(soundId));
        world.method_8486(source.method_23317(), source.method_23318(), source.method_23321(),
                sound, source.method_5634(), 1.0f, 0.8f + world.method_8409().method_43057() * 0.4f, false);
    }

    private void clearState() {
        useTicksByUuid.clear();
        recentHits.clear();
        stunWindows.clear();
        blockExpiry.clear();
    }

    @Override
    protected void onDisable() {
        clearState();
    }

    private record HitRecord(int entityId, long time, boolean blocking, float health) {
    }

    private static final class StunWindow {

        final long startTime;
        final long endTime;
        int lastHurtTime;

        StunWindow(long startTime, long endTime, int lastHurtTime) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.lastHurtTime = lastHurtTime;
        }
    }
}

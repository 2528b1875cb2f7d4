/*
 * Adds client-side shield behaviour for players, driven by static hooks plus a per-tick update.
 * onPlayerAttack records each hit in a bounded, time-ordered queue. Shield break events and
 * shield-break sounds pick the living entity that lost its shield, mark other players as disabled
 * for five seconds and, when a recent axe hit on that entity exists, register a stun candidate.
 * Each tick a candidate is confirmed once a later hit on it lands within the window and shows
 * damage, which counts the stun and raises an alert. The tick also forces other players' shield
 * use state, and getShieldColor chooses a tint from the disabled map, cooldowns and settings.
 */
package dev.amethyst.client.h.combat;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.config.setting.TextSetting;
import dev.amethyst.client.core.ClientApi;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.mixin.LivingEntityUseAccessor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class ShieldModule extends Module {

    public static final ModuleInfo info = new ModuleInfo("shield", "Shield",
        "Shield sounds and blocking that always shows (from Shield Fixes), shield colours (like ShieldStatus), " +
            "and an alert when you stun a player: shield disabled with an axe, then hit.",
        Category.COMBAT, false, false);

    // Entity event sent when a shield gets disabled
    private static final byte BREAK_STATUS = 30;
    /**
     * Base use time: remaining use is written as this value minus the ticks a player has held the
     * shield up.
     */
    private static final int USE_DURATION = 72000;
    /**
     * How long a player's shield counts as disabled after a break is seen, in milliseconds.
     */
    private static final long DISABLED_MILLIS = 5000L;
    /**
     * Hits older than this many milliseconds are trimmed from recentHits when a new hit is added.
     */
    private static final long VERSION_RANGE_MILLIS = 3000L;
    /**
     * Squared distance, so 6.25 is 2.5 blocks; squared comparisons avoid a square root.
     */
    private static final double BLOCK_RANGE_SQUARED = 6.25;
    /**
     * Squared distance of 1.5 blocks around the local player for attack sounds.
     */
    private static final double TRIGGER_RANGE_SQUARED = 2.25;
    private static final boolean VERSION_SUPPORTED = "26.2".equals("1.21.1") || "26.2".equals("1.21.3") || "26.2".equals("1.21.4");
    /**
     * When these mods are present, the matching features here turn themselves off.
     */
    private static final boolean SHIELD_FIXES_LOADED = FabricLoader.getInstance().isModLoaded("shieldfixes");
    private static final boolean SHIELD_STATUS_LOADED = FabricLoader.getInstance().isModLoaded("shieldstatus");

    /**
     * Slack added to the stun window and ping when judging how late a follow-up hit may still
     * count.
     */
    private static final long ATTACK_FOLLOW_MS = 600L;

    private final BooleanSetting soundsSetting = addSetting(new BooleanSetting("sounds",
        "Shield sounds (blocked and disabled)", true));
    private final BooleanSetting blockingSetting = addSetting(new BooleanSetting("blocking",
        "Always show players blocking", true));

    private final BooleanSetting colorsSetting = addSetting(new BooleanSetting("colors", "Shield colours", true));
    private final ChoiceSetting colorsForSetting = (ChoiceSetting) addSetting(new ChoiceSetting("colors_for", "Colour shields of",
        "Everyone", "Everyone", "Only me", "Only others"))
        .visibleWhen(colorsSetting::getValue);
    private final BooleanSetting disabledOnlySetting = (BooleanSetting) addSetting(new BooleanSetting("colors_disabled_only",
        "Only colour disabled shields", false))
        .visibleWhen(colorsSetting::getValue);
    private final ColorSetting readyColorSetting = (ColorSetting) addSetting(new ColorSetting("color_ready", "Ready colour",
        0xFF55FF55))
        .visibleWhen(() -> colorsSetting.getValue() && !disabledOnlySetting.getValue());
    private final ColorSetting disabledColorSetting = (ColorSetting) addSetting(new ColorSetting("color_disabled", "Disabled colour",
        0xFFFF5555))
        .visibleWhen(colorsSetting::getValue);
    private final BooleanSetting raisingOwnSetting = (BooleanSetting) addSetting(new BooleanSetting("colors_raising",
        "Own colour while raising", false))
        .visibleWhen(() -> colorsSetting.getValue() && !disabledOnlySetting.getValue());
    private final ColorSetting raisingColorSetting = (ColorSetting) addSetting(new ColorSetting("color_raising", "Raising colour",
        0xFFFFFF55))
        .visibleWhen(() -> colorsSetting.getValue() && !disabledOnlySetting.getValue() && raisingOwnSetting.getValue());
    private final BooleanSetting blockingOwnSetting = (BooleanSetting) addSetting(new BooleanSetting("colors_blocking",
        "Own colour while blocking", false))
        .visibleWhen(() -> colorsSetting.getValue() && !disabledOnlySetting.getValue());
    private final ColorSetting blockingColorSetting = (ColorSetting) addSetting(new ColorSetting("color_blocking",
        "Blocking colour", 0xFF55AAFF))
        .visibleWhen(() -> colorsSetting.getValue() && !disabledOnlySetting.getValue() && blockingOwnSetting.getValue());

    private final BooleanSetting stunSetting = addSetting(new BooleanSetting("stun",
        "Stun detection", false));
    private final SliderSetting stunWindowSetting = (SliderSetting) addSetting(new SliderSetting("stun_window",
        "Follow-up hit within", 1.5, 0.5, 3.0, 0.1, " s"))
        .visibleWhen(stunSetting::getValue);
    private final ChoiceSetting stunAlertSetting = (ChoiceSetting) addSetting(new ChoiceSetting("stun_alert", "Stun alert",
        "Sound", "Sound", "Chat", "Off"))
        .visibleWhen(stunSetting::getValue);
    private final ChoiceSetting stunSoundSetting = (ChoiceSetting) addSetting(new ChoiceSetting("stun_sound", "Sound",
        "Ding", "Ding", "Orb", "Level up", "Bell", "Anvil"))
        .visibleWhen(() -> stunSetting.getValue() && stunAlertSetting.is("Sound"));
    private final SliderSetting stunVolumeSetting = (SliderSetting) addSetting(new SliderSetting("stun_volume", "Volume",
        100, 0, 100, 5, "%"))
        .visibleWhen(() -> stunSetting.getValue() && stunAlertSetting.is("Sound"));
    private final TextSetting stunMessageSetting = (TextSetting) addSetting(new TextSetting("stun_message",
        "Message ({player} for the name)", "Stunned {player}!", 80))
        .visibleWhen(() -> stunSetting.getValue() && stunAlertSetting.is("Chat"));

    /**
     * Ticks each other player has kept a shield raised, keyed by UUID, and reset when they lower
     * it.
     */
    private final Map<UUID, Integer> shieldUseTicks = new HashMap<>();
    /**
     * Oldest hit first; it holds at most 32 entries, and trimming relies on this time order.
     */
    private final ArrayDeque<ShieldHit> recentHits = new ArrayDeque<>();
    /**
     * Stun candidates keyed by entity id, added by checkStun and resolved in checkStunHits.
     */
    private final Map<Integer, StunCandidate> stunCandidates = new HashMap<>();
    /**
     * Entity id mapped to the wall-clock time at which its disabled marker expires.
     */
    private final Map<Integer, Long> disabledUntil = new HashMap<>();
    /**
     * Set by onPlaySound when an attack sound plays close to the local player; used as damage
     * evidence.
     */
    private long lastAttackTime;
    private int stunCount;

    /**
     * healthAtHit includes absorption, so a drop in either counts as damage.
     */
    private record ShieldHit(int entityId, long time, boolean usingAxe, float healthAtHit) {
    }

    /**
     * hurtTime is mutable so each tick can compare it with the entity's current value to see a new
     * hurt.
     */
    private static final class StunCandidate {
        final long startTime;
        final long hitTime;
        int hurtTime;

        StunCandidate(long startTime, long hitTime, int hurtTime) {
            this.startTime = startTime;
            this.hitTime = hitTime;
            this.hurtTime = hurtTime;
        }
    }

    public ShieldModule() {
        super(info);
    }

    /**
     * Static hooks return early on null, which happens when the module is not registered or not
     * enabled.
     */
    private static ShieldModule getActiveModule() {
        ModuleManager.Entry registered = ModuleManager.find(info.getId());
        if (registered == null || !(registered.getModule() instanceof ShieldModule module) || !module.isEnabled()) {
            return null;
        }
        return module;
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    private static float getTotalHealth(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return 0;
        return living.getHealth() + living.getAbsorptionAmount();
    }

    /**
     * Latency is clamped to 50..1000 ms, and 100 ms is used when no player info exists; for
     * example, a latency of 20 gives 50.
     */
    private static long getPing() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        PlayerInfo playerInfo = connection == null || client.player == null ? null
            : connection.getPlayerInfo(client.player.getUUID());
        return playerInfo == null ? 100 : Math.max(50, Math.min(1000, playerInfo.getLatency()));
    }

    private boolean isShieldFixesAbsent() {
        return !SHIELD_FIXES_LOADED;
    }

    public static void onPlayerAttack(Player attacker, Entity target) {
        ShieldModule sm = getActiveModule();
        if (sm == null) return;

        long now = currentTime();
        boolean usingAxe = attacker.getMainHandItem().is(ItemTags.AXES);

        // The block sound plays only for a blocking target player hit without an axe, when the
        // target's look points back along the attacker-to-target direction.
        if (sm.soundsSetting.getValue() && sm.isShieldFixesAbsent() && VERSION_SUPPORTED
            && target instanceof Player targetPlayer && targetPlayer.isBlocking()
            && isFacingAway(targetPlayer, attacker.position()) && !usingAxe) {
            playSound(targetPlayer, "item.shield.block");
        }

        sm.recentHits.addLast(new ShieldHit(target.getId(), now, usingAxe, getTotalHealth(target)));
        // The queue is non-empty after the add, so peekFirst is never null here; for example, with
        // hits at 0 ms and 3500 ms, the first is dropped because it is older than 3000 ms.
        while (sm.recentHits.size() > 32 || now - sm.recentHits.peekFirst().time > VERSION_RANGE_MILLIS) {
            sm.recentHits.removeFirst();
        }
    }

    public static void onEntityEvent(Entity entity, byte eventId) {
        ShieldModule sm = getActiveModule();
        // Only the shield-disabled entity event is handled; other events are ignored.
        if (sm == null || eventId != BREAK_STATUS || !(entity instanceof LivingEntity living)) return;

        if (sm.soundsSetting.getValue() && sm.isShieldFixesAbsent()) {
            playSound(living, "item.shield.break");
        }
        // Stun checking runs even when the sounds setting is off.
        sm.checkStun(living);
    }

    public static void onPlaySound(String id, double x, double y, double z) {
        ShieldModule sm = getActiveModule();
        Minecraft client = Minecraft.getInstance();
        // Only namespaced ids continue; the ten-character "minecraft:" prefix is stripped below.
        if (sm == null || client.level == null || client.player == null || !id.startsWith("minecraft:")) return;
        id = id.substring(10);

        Vec3 pos = new Vec3(x, y, z);

        if (id.equals("item.shield.break")) {
            LivingEntity breaker = null;
            // Starting at the range limit means only entities closer than 2.5 blocks can be
            // chosen; the closest shield holder other than the local player wins.
            double nearest = BLOCK_RANGE_SQUARED;
            for (Player player : client.level.players()) {
                double dist = player.position().distanceToSqr(pos);
                if (player != client.player && dist < nearest
                    && (player.getMainHandItem().is(Items.SHIELD) || player.getOffhandItem().is(Items.SHIELD))) {
                    breaker = player;
                    nearest = dist;
                }
            }
            // Recently hit entities compete on the same distance, so a closer hit target replaces
            // a player found above.
            for (ShieldHit hit : sm.recentHits) {
                Entity entity = client.level.getEntity(hit.entityId);
                if (!(entity instanceof LivingEntity living) || living == client.player) continue;
                double dist = living.position().distanceToSqr(pos);
                if (dist < nearest) {
                    breaker = living;
                    nearest = dist;
                }
            }
            if (breaker != null) {
                sm.checkStun(breaker);
            }
        } else if (id.startsWith("entity.player.attack.") && !id.equals("entity.player.attack.nodamage")) {
            double distance = client.player.position().distanceToSqr(pos);
            if (distance < TRIGGER_RANGE_SQUARED && !hasNearbyBlocker(sm, client, pos, distance)) {
                sm.lastAttackTime = currentTime();
            }
        }
    }

    /**
     * Returns true as soon as any candidate entity still in the level is strictly closer to pos
     * than minDistance.
     */
    private static boolean hasNearbyBlocker(ShieldModule sm, Minecraft client, Vec3 pos, double minDistance) {
        for (Map.Entry<Integer, StunCandidate> candidate : sm.stunCandidates.entrySet()) {
            Entity entity = client.level.getEntity(candidate.getKey());
            if (entity != null && entity.position().distanceToSqr(pos) < minDistance) {
                return true;
            }
        }
        return false;
    }

    private void checkStun(LivingEntity entity) {
        long now = currentTime();
        Minecraft client = Minecraft.getInstance();

        if (entity instanceof Player && entity != client.player) {
            // Only other players get a disabled marker, and this happens even when stun detection
            // is off.
            disabledUntil.put(entity.getId(), now + DISABLED_MILLIS);
        }

        if (!stunSetting.getValue()) return;
        StunCandidate existing = stunCandidates.get(entity.getId());
        // A repeat break on the same entity within 300 ms of its last candidate is ignored.
        if (existing != null && now - existing.hitTime < 300) return;

        // Axe hits up to ping plus 450 ms old can start a stun; for example, 100 ms ping allows
        // 550 ms.
        long allowedAge = Math.min(1500L, getPing() + 450);
        for (ShieldHit attack : recentHits) {
            // The first matching hit, oldest first, becomes the candidate's start time.
            if (attack.entityId == entity.getId() && attack.usingAxe && now - attack.time <= allowedAge) {
                stunCandidates.put(entity.getId(), new StunCandidate(attack.time, now, entity.hurtTime));
                return;
            }
        }
    }

    private boolean isDisabledShield(Player player) {
        Long until = disabledUntil.get(player.getId());
        if (until == null) return false;
        // Because && binds tighter than ||, the marker is cleared once it expires or once the
        // player raises a shield again.
        if (currentTime() > until || player.isUsingItem() && player.getUseItem().is(Items.SHIELD)) {
            disabledUntil.remove(player.getId());
            return false;
        }
        return true;
    }

    /**
     * Returns 0 for no tint; otherwise it returns an ARGB value with alpha forced to fully opaque.
     */
    public static int getShieldColor(Entity entity, ItemStack stack) {
        ShieldModule sm = getActiveModule();
        if (sm == null || SHIELD_STATUS_LOADED || !sm.colorsSetting.getValue() || stack == null || !stack.is(Items.SHIELD)
            || !(entity instanceof Player player)) {
            return 0;
        }

        boolean self = player == Minecraft.getInstance().player;
        if (self ? sm.colorsForSetting.is("Only others") : sm.colorsForSetting.is("Only me")) {
            return 0;
        }

        // Your own shield counts as disabled while its item cooldown runs, and other players'
        // shields while their disabled marker holds.
        if (self ? player.getCooldowns().isOnCooldown(stack) : sm.isDisabledShield(player)) {
            return 0xFF000000 | sm.disabledColorSetting.getValue();
        }
        if (sm.disabledOnlySetting.getValue()) {
            return 0;
        }
        // Compared by reference, so the raising and blocking colours only apply to the exact stack
        // being rendered in use.
        if (player.isUsingItem() && (player.getUseItem() == stack || player.getItemInHand(player.getUsedItemHand()) == stack)) {
            return player.isBlocking()
                ? 0xFF000000 | (sm.blockingOwnSetting.getValue() ? sm.blockingColorSetting.getValue() : sm.readyColorSetting.getValue())
                : 0xFF000000 | (sm.raisingOwnSetting.getValue() ? sm.raisingColorSetting.getValue() : sm.readyColorSetting.getValue());
        }
        return 0xFF000000 | sm.readyColorSetting.getValue();
    }

    /**
     * Returns -1 when the module is not active.
     */
    public static int getStunCount() {
        ShieldModule sm = getActiveModule();
        return sm == null ? -1 : sm.stunCount;
    }

    public static void onStunCheck(LivingEntity entity) {
        ShieldModule sm = getActiveModule();
        if (sm != null) {
            sm.checkStun(entity);
        }
    }

    public static boolean isSupported() {
        return VERSION_SUPPORTED && !SHIELD_FIXES_LOADED;
    }

    /**
     * Returns true when the viewer's look vector points against the horizontal direction from
     * `from` to the viewer, meaning the viewer looks back toward `from`.
     */
    private static boolean isFacingAway(Player viewer, Vec3 from) {
        Vec3 look = viewer.getViewVector(1);
        Vec3 toTarget0 = from.vectorTo(viewer.position()).normalize();
        // The vertical part is zeroed after normalising, so the vector is not unit length; only
        // the sign of the dot product is used.
        Vec3 toTarget = new Vec3(toTarget0.x, 0, toTarget0.z);
        double dot = toTarget.dot(look);
        return dot < 0;
    }

    /**
     * Plays the sound at the entity's position with a random pitch between 0.8 and 1.2.
     */
    private static void playSound(LivingEntity source, String id) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        SoundEvent sound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(id));
        level.playLocalSound(source.getX(), source.getY(), source.getZ(), sound, source.getSoundSource(),
            1, 0.8F + level.getRandom().nextFloat() * 0.4F, false);
    }

    @Override
    protected void onDisable() {
        clearState();
    }

    /**
     * stunCount and lastAttackTime are left as they are, so the count survives disabling and
     * leaving a world.
     */
    private void clearState() {
        shieldUseTicks.clear();
        recentHits.clear();
        stunCandidates.clear();
        disabledUntil.clear();
    }

    @Override
    public void onTick() {
        Minecraft client = Minecraft.getInstance();
        // Without a level or player, all tracked state is cleared, so entity ids from an old world
        // are not reused.
        if (client.level == null || client.player == null) {
            clearState();
            return;
        }

        if (blockingSetting.getValue() && isShieldFixesAbsent()) {
            updateShieldUse(client);
        }
        if (!stunCandidates.isEmpty()) {
            checkStunHits(client);
        }
        // Expired disabled markers are only swept once more than 32 entries build up.
        if (disabledUntil.size() > 32) {
            long now = currentTime();
            disabledUntil.values().removeIf(until -> now > until);
        }
    }

    private void updateShieldUse(Minecraft client) {
        for (Player player : client.level.players()) {
            if (player == client.player) continue;
            // The stack is taken from the used hand only while the player is using an item;
            // otherwise EMPTY, which drops the counter.
            ItemStack held = player.isUsingItem() ? player.getItemInHand(player.getUsedItemHand()) : ItemStack.EMPTY;
            if (!held.is(Items.SHIELD)) {
                shieldUseTicks.remove(player.getUUID());
                continue;
            }
            // merge starts at 1 and adds 1 each tick; after 5 ticks, remaining use is 72000 - 5 =
            // 71995.
            int elapsed = shieldUseTicks.merge(player.getUUID(), 1, Integer::sum);
            LivingEntityUseAccessor accessor = (LivingEntityUseAccessor) player;
            accessor.amethyst$setUseItem(held);
            accessor.amethyst$setUseItemRemaining(USE_DURATION - elapsed);
        }
        // Above 64 entries, counters for players no longer in the level are dropped.
        if (shieldUseTicks.size() > 64) {
            shieldUseTicks.keySet().removeIf(uuid -> client.level.getPlayerByUUID(uuid) == null);
        }
    }

    private void checkStunHits(Minecraft client) {
        long now = currentTime();
        long ping = getPing();
        // Slider seconds become milliseconds; for example, 1.5 gives 1500.
        long window = (long) (stunWindowSetting.getValue() * 1000.0);
        Iterator<Map.Entry<Integer, StunCandidate>> iterator = stunCandidates.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, StunCandidate> candidate = iterator.next();
            StunCandidate state = candidate.getValue();
            // A candidate is dropped once its entity is gone or the deadline passes; for example,
            // a 1500 ms window, 100 ms ping and 600 ms slack give 2200 ms after the axe hit.
            if (!(client.level.getEntity(candidate.getKey()) instanceof LivingEntity entity)
                || now > state.startTime + window + ping + ATTACK_FOLLOW_MS) {
                iterator.remove();
                continue;
            }

            // A rise in hurtTime since the last tick means the entity took a new hurt.
            boolean damaged = entity.hurtTime > state.hurtTime;
            state.hurtTime = entity.hurtTime;
            float health = getTotalHealth(entity);
            for (ShieldHit attack : recentHits) {
                // A confirming hit comes after the axe hit, within the window and within ping plus
                // 600 ms of now. It also needs evidence of damage: a new hurt, total health more
                // than 0.01 below its value at that hit, or an attack sound after it.
                if (attack.entityId == candidate.getKey() && attack.time > state.startTime
                    && attack.time - state.startTime <= window && now - attack.time <= ping + ATTACK_FOLLOW_MS
                    && (damaged || health < attack.healthAtHit - 0.01F || lastAttackTime > attack.time)) {
                    // Removal goes through the iterator because the map is being iterated.
                    iterator.remove();
                    stunCount++;
                    triggerStunAlert(entity);
                    break;
                }
            }
        }
    }

    private void triggerStunAlert(LivingEntity victim) {
        if (stunAlertSetting.is("Sound")) {
            // The slider percentage becomes a 0..1 volume; at 0 no sound is played.
            float volume = stunVolumeSetting.getFloatValue() / 100.0F;
            if (volume > 0) {
                SoundEvent sound = switch (stunSoundSetting.get()) {
                    case "Orb" -> SoundEvents.EXPERIENCE_ORB_PICKUP;
                    case "Level up" -> SoundEvents.PLAYER_LEVELUP;
                    case "Bell" -> SoundEvents.BELL_BLOCK;
                    case "Anvil" -> SoundEvents.ANVIL_LAND;
                    // "Ding" and any unknown choice use the arrow-hit-player sound.
                    default -> SoundEvents.ARROW_HIT_PLAYER;
                };
                Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(sound, 1, volume));
            }
        } else if (stunAlertSetting.is("Chat")) {
            // Each {player} in the message is replaced with the victim's name, shown as a coloured
            // system message.
            ClientApi.sendSystemMessage(Component.literal(
                    stunMessageSetting.get().replace("{player}", victim.getName().getString()))
                .withColor(0xB48CF0));
        }
    }
}

/*
 * Client-side shield handling that plays block and break sounds, keeps other players' raised
 * shields shown as in use, tints shields by state and counts stuns, meaning an axe hit that
 * disables a shield followed by a hit of yours that lands. Game hooks call the static entry
 * points, which fetch the enabled instance and otherwise do nothing. onPlayerAttack logs attacks
 * into recentAttacks. Shield-break status packets and break sounds go through recordStun, which
 * marks shieldDownUntil and may open a PendingStun. onTick then drives syncShieldUse and
 * checkStunHits, which settles each pending stun or lets it expire.
 */
package dev.amethyst.client.shield;

import dev.amethyst.client.bridge.GameBridge;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.SettingGroup;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.config.setting.TextSetting;
import dev.amethyst.client.mixin.LivingEntityUseAccessor;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ClientModule;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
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

/**
 * Shield sounds, always-visible blocking, shield colours and stun detection.
 */
public final class ShieldModule extends ClientModule {

    public static final ModuleInfo INFO =
            new ModuleInfo(
                    "shield",
                    "Shield",
                    "Shield sounds and blocking that always shows (from Shield Fixes), shield colours (like ShieldStatus), "
                            + "and an alert when you stun a player: shield disabled with an axe, then hit.",
                    Category.COMBAT,
                    false,
                    false);

    /**
     * Entity status byte that onEntityStatus reacts to; every other status value is ignored.
     */
    private static final byte SHIELD_BREAK_STATUS = 30;

    /**
     * Base for the countdown written into a remote player's remaining use time, so that elapsed
     * use equals the ticks counted in blockingTicks.
     */
    private static final int MAX_USE_TICKS = 72000;

    // The built-in block sound only runs on the game versions listed here.
    private static final boolean SUPPORTED_VERSION =
            "26.2".equals("1.21.1") || "26.2".equals("1.21.3") || "26.2".equals("1.21.4");
    /**
     * Checked once at class load; while that mod is present, usesBuiltInShield is false, which
     * turns off this class's sounds and use syncing.
     */
    private static final boolean SHIELD_FIXES_LOADED =
            FabricLoader.getInstance().isModLoaded("shieldfixes");
    /**
     * While this mod is present, getShieldTint always returns 0.
     */
    private static final boolean SHIELD_STATUS_LOADED =
            FabricLoader.getInstance().isModLoaded("shieldstatus");

    /**
     * How long another player's shield counts as disabled after a break is seen, unless
     * isShieldDown sees them raise a shield sooner.
     */
    private static final long SHIELD_DOWN_MILLIS = 5_000L;

    private final SettingGroup general = add(new SettingGroup("General"));

    private final BooleanSetting sounds =
            add(new BooleanSetting("sounds", "Shield sounds (blocked and disabled)", true));

    private final BooleanSetting blocking =
            add(new BooleanSetting("blocking", "Always show players blocking", true));

    private final SettingGroup colours = add(new SettingGroup("Colours"));

    /**
     * Master switch for getShieldTint; the other colour settings only show while it is on.
     */
    private final BooleanSetting colors = add(new BooleanSetting("colors", "Shield colours", true));

    /**
     * Read in getShieldTint as "Only others" to skip your own shield and "Only me" to skip
     * everyone else's; "Everyone" skips neither.
     */
    private final ChoiceSetting colorsFor =
            (ChoiceSetting) add(
                            new ChoiceSetting(
                                    "colors_for",
                                    "Colour shields of",
                                    "Everyone",
                                    "Everyone",
                                    "Only me",
                                    "Only others"))
                    .visibleWhen(colors::get);

    /**
     * When on, getShieldTint returns 0 for every shield that is not disabled, so the ready,
     * raising and blocking colours are hidden.
     */
    private final BooleanSetting colorsDisabledOnly =
            (BooleanSetting) add(
                            new BooleanSetting(
                                    "colors_disabled_only", "Only colour disabled shields", false))
                    .visibleWhen(colors::get);

    /**
     * Default ARGB value; getShieldTint forces the alpha byte to 0xFF however the colour is set.
     */
    private final ColorSetting colorReady =
            (ColorSetting) add(new ColorSetting("color_ready", "Ready colour", 0xFF55FF55))
                    .visibleWhen(() -> colors.get() && !colorsDisabledOnly.get());

    private final ColorSetting colorDisabled =
            (ColorSetting) add(new ColorSetting("color_disabled", "Disabled colour", 0xFFFF5555))
                    .visibleWhen(colors::get);

    private final BooleanSetting colorsRaising =
            (BooleanSetting) add(new BooleanSetting("colors_raising", "Own colour while raising", false))
                    .visibleWhen(() -> colors.get() && !colorsDisabledOnly.get());

    private final ColorSetting colorRaising =
            (ColorSetting) add(new ColorSetting("color_raising", "Raising colour", 0xFFFFFF55))
                    .visibleWhen(() -> colors.get() && !colorsDisabledOnly.get() && colorsRaising.get());

    private final BooleanSetting colorsBlocking =
            (BooleanSetting) add(new BooleanSetting("colors_blocking", "Own colour while blocking", false))
                    .visibleWhen(() -> colors.get() && !colorsDisabledOnly.get());

    private final ColorSetting colorBlocking =
            (ColorSetting) add(new ColorSetting("color_blocking", "Blocking colour", 0xFF55AAFF))
                    .visibleWhen(
                            () ->
                                    colors.get()
                                            && !colorsDisabledOnly.get()
                                            && colorsBlocking.get());

    private final SettingGroup stunGroup = add(new SettingGroup("Stun detection"));

    private final BooleanSetting stun =
            add(new BooleanSetting("stun", "Stun detection", false));

    /** Gap between the axe hit and your follow-up for the pair to count as a stun. */
    private final SliderSetting stunWindow =
            (SliderSetting) add(new SliderSetting("stun_window", "Follow-up hit within", 1.5, 0.5, 3.0, 0.1, " s"))
                    .visibleWhen(stun::get);

    private final ChoiceSetting stunAlert =
            (ChoiceSetting) add(
                            new ChoiceSetting(
                                    "stun_alert", "Stun alert", "Sound", "Sound", "Chat", "Off"))
                    .visibleWhen(stun::get);

    private final ChoiceSetting stunSound =
            (ChoiceSetting) add(
                            new ChoiceSetting(
                                    "stun_sound",
                                    "Sound",
                                    "Ding",
                                    "Ding",
                                    "Orb",
                                    "Level up",
                                    "Bell",
                                    "Anvil"))
                    .visibleWhen(
                            () ->
                                    stun.get()
                                            && stunAlert.is("Sound"));

    private final SliderSetting stunVolume =
            (SliderSetting) add(new SliderSetting("stun_volume", "Volume", 100.0, 0.0, 100.0, 5.0, "%"))
                    .visibleWhen(
                            () ->
                                    stun.get()
                                            && stunAlert.is("Sound"));

    private final TextSetting stunMessage =
            (TextSetting) add(
                            new TextSetting(
                                    "stun_message",
                                    "Message ({player} for the name)",
                                    "Stunned {player}!",
                                    80))
                    .visibleWhen(
                            () ->
                                    stun.get()
                                            && stunAlert.is("Chat"));

    /**
     * Ticks each other player has held a shield up without a break, keyed by UUID; syncShieldUse
     * removes the entry as soon as they lower it.
     */
    private final Map<UUID, Integer> blockingTicks = new HashMap<>();
    /**
     * Your own attacks in time order, trimmed in onPlayerAttack to at most 32 entries and 3
     * seconds of age.
     */
    private final ArrayDeque<AttackRecord> recentAttacks = new ArrayDeque<>();
    /** A stun episode awaiting your follow-up hit, keyed by the disabled entity's id. */
    private final Map<Integer, PendingStun> pendingStuns = new HashMap<>();
    /** Until when each player's shield counts as disabled, keyed by entity id. */
    private final Map<Integer, Long> shieldDownUntil = new HashMap<>();
    /**
     * Time of the last nearby attack sound accepted in onSoundPlayed; checkStunHits counts any
     * value later than an attack as proof that the attack landed.
     */
    private long lastMissTime;
    /**
     * Grows by one for each stun checkStunHits confirms, and is never reset here; getStunCount
     * exposes it.
     */
    private int stunCount;

    /** One of your attacks: target id, time, whether with an axe, and the target's health then. */
    private record AttackRecord(int entityId, long time, boolean usingAxe, float health) {}

    /**
     * Mutable state for one pending stun: startTime is the axe attack, hitTime is when the break
     * was seen, and hurtTime is the last hurtTime snapshot, which checkStunHits refreshes every
     * tick.
     */
    private static final class PendingStun {
        final long startTime;
        final long hitTime;
        int hurtTime;

        PendingStun(long startTime, long hitTime, int hurtTime) {
            this.startTime = startTime;
            this.hitTime = hitTime;
            this.hurtTime = hurtTime;
        }
    }

    public ShieldModule() {
        super(INFO);
    }

    /**
     * Gives back the module only when it is registered and enabled, so each static hook returns
     * early while the module is off.
     */
    private static ShieldModule getInstance() {
        ModuleManager.Entry instance = ModuleManager.get(INFO.id());
        return instance != null && instance.module() instanceof ShieldModule module && module.isEnabled()
                ? module
                : null;
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Health plus absorption; entities that are not living give 0, so the health drop test in
     * checkStunHits can never pass for them.
     */
    private static float totalHealth(Entity entity) {
        return entity instanceof LivingEntity le ? le.getHealth() + le.getAbsorptionAmount() : 0f;
    }

    /**
     * Latency is clamped to 50 to 1000 ms, and 100 ms is used when no connection or player entry
     * exists. For example, 20 becomes 50 and 1500 becomes 1000.
     */
    private static long getPingMillis() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        PlayerInfo info =
                connection != null && mc.player != null
                        ? connection.getPlayerInfo(mc.player.getUUID())
                        : null;
        return info == null ? 100L : Math.max(50, Math.min(1_000, info.getLatency()));
    }

    private boolean usesBuiltInShield() {
        return !SHIELD_FIXES_LOADED;
    }

    /** Player swung at an entity. */
    public static void onPlayerAttack(Player player, Entity target) {
        ShieldModule module = getInstance();
        if (module == null) {
            return;
        }

        long time = currentTime();
        // Captured before the sound check, because axe hits never play the block sound, and the
        // record keeps it so recordStun can link a later break to this hit.
        boolean usingAxe = player.getMainHandItem().is(ItemTags.AXES);

        // Plays a block sound when you hit a blocking player who is looking toward you, as
        // isFacingAway measures, and you are not using an axe.
        if (module.sounds.get()
                && module.usesBuiltInShield()
                && SUPPORTED_VERSION
                && target instanceof Player targetPlayer
                && targetPlayer.isBlocking()
                && isFacingAway(targetPlayer, player.position())
                && !usingAxe) {
            playSound(targetPlayer, "item.shield.block");
        }

        // The target's health is stored at the time of the hit so checkStunHits can later tell
        // whether a follow-up hit took health off.
        module.recentAttacks.addLast(
                new AttackRecord(target.getId(), time, usingAxe, totalHealth(target)));
        // The new record has age 0 and so always survives, which means peekFirst is never null
        // here. With 33 entries the oldest is dropped; an entry 3001 ms old is dropped even when
        // fewer are held.
        while (module.recentAttacks.size() > 32
                || time - module.recentAttacks.peekFirst().time > 3_000L) {
            module.recentAttacks.removeFirst();
        }
    }

    /** Entity status event. */
    public static void onEntityStatus(Entity entity, byte status) {
        ShieldModule module = getInstance();
        if (module == null) {
            return;
        }

        if (status != SHIELD_BREAK_STATUS) {
            return;
        }

        if (!(entity instanceof LivingEntity le)) {
            return;
        }

        // Sound and stun recording are handled separately: the break sound depends on the sound
        // settings, but recordStun still runs so tinting and stun detection work with sounds off.
        if (module.sounds.get() && module.usesBuiltInShield()) {
            playSound(le, "item.shield.break");
        }
        module.recordStun(le);
    }

    /** Sound played in the world at the given position. */
    public static void onSoundPlayed(String id, double x, double y, double z) {
        ShieldModule module = getInstance();
        Minecraft mc = Minecraft.getInstance();
        // Only vanilla-namespaced ids are matched; the prefix is removed below so the comparisons
        // use bare sound paths.
        if (module == null || mc.level == null || mc.player == null || !id.startsWith("minecraft:")) {
            return;
        }

        String sound = id.substring("minecraft:".length());
        Vec3 pos = new Vec3(x, y, z);

        if (sound.equals("item.shield.break")) {
            // The disabled entity is the closest other player holding a shield, or the closest
            // entity you recently attacked.
            LivingEntity closest = null;
            // Squared radius of 2.5 blocks, so a candidate further than 2.5 blocks from the sound
            // is never chosen.
            double bestDist = 2.5 * 2.5;
            for (Player player : mc.level.players()) {
                double dist = player.position().distanceToSqr(pos);
                // Your own player is skipped. A shield in either hand qualifies, even if it is not
                // raised.
                if (player != mc.player
                        && dist < bestDist
                        && (player.getMainHandItem().is(Items.SHIELD)
                                || player.getOffhandItem().is(Items.SHIELD))) {
                    closest = player;
                    bestDist = dist;
                }
            }
            // bestDist carries over from the player loop, so a recent attack target wins only when
            // it is strictly closer than the best shield holder.
            for (AttackRecord attack : module.recentAttacks) {
                if (mc.level.getEntity(attack.entityId) instanceof LivingEntity living
                        && living != mc.player) {
                    double dist = living.position().distanceToSqr(pos);
                    if (dist < bestDist) {
                        closest = living;
                        bestDist = dist;
                    }
                }
            }
            if (closest != null) {
                module.recordStun(closest);
            }
        } else if (sound.startsWith("entity.player.attack.")
                && !sound.equals("entity.player.attack.nodamage")) {
            // An attack sound close to you and not nearer to a watched entity than to you.
            double distToMe = mc.player.position().distanceToSqr(pos);
            // The hit sound must be within 1.5 blocks (2.25 squared) of you. Sounds nearer to a
            // watched entity than to you are skipped, so the watched entity's side does not stamp
            // lastMissTime.
            if (distToMe < 1.5 * 1.5
                    && !isNearPendingStun(module, mc, pos, distToMe)) {
                module.lastMissTime = currentTime();
            }
        }
    }

    /** Whether any watched entity is closer to {@code pos} than {@code distToMeSq}. */
    private static boolean isNearPendingStun(
            ShieldModule module, Minecraft mc, Vec3 pos, double distToMeSq) {
        // Uses the same squared distances the caller computed. Ids that no longer resolve to an
        // entity in the level are passed over.
        for (Map.Entry<Integer, PendingStun> entry : module.pendingStuns.entrySet()) {
            Entity candidate = mc.level.getEntity(entry.getKey());
            if (candidate != null && candidate.position().distanceToSqr(pos) < distToMeSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both the status packet and the break sound can report the same break, and triggerStun can
     * too, so duplicates within 300 ms are dropped below.
     */
    private void recordStun(LivingEntity entity) {
        long time = currentTime();
        Minecraft mc = Minecraft.getInstance();

        // Only other players get the down mark; your own shield is judged from its item cooldown
        // in getShieldTint.
        if (entity instanceof Player && entity != mc.player) {
            shieldDownUntil.put(entity.getId(), time + SHIELD_DOWN_MILLIS);
        }

        if (!stun.get()) {
            return;
        }

        PendingStun existing = pendingStuns.get(entity.getId());
        // A second report within 300 ms of the last recorded break leaves the episode as it was,
        // keeping the first hitTime and hurtTime snapshot.
        if (existing != null && time - existing.hitTime < 300L) {
            return;
        }

        // The axe hit must come no more than ping plus 450 ms before the break, capped at 1500 ms.
        // With 100 ms ping the window is 550 ms; at the 1000 ms ping cap it is 1450 ms.
        long windowMillis =
                Math.min(
                        1_500L,
                        getPingMillis()
                                + 450L);
        // The oldest matching axe attack within the window starts the episode, and its time
        // becomes startTime for checkStunHits.
        for (AttackRecord attack : recentAttacks) {
            if (attack.entityId == entity.getId()
                    && attack.usingAxe
                    && time - attack.time <= windowMillis) {
                pendingStuns.put(
                        entity.getId(),
                        new PendingStun(attack.time, time, entity.hurtTime));
                return;
            }
        }
    }

    /**
     * Entries are removed lazily: once the time has passed, or once the player is seen using a
     * shield again, the entry is deleted and the shield counts as ready.
     */
    private boolean isShieldDown(Player player) {
        Long until = shieldDownUntil.get(player.getId());
        if (until == null) {
            return false;
        }
        if (currentTime() > until || (player.isUsingItem() && player.getUseItem().is(Items.SHIELD))) {
            shieldDownUntil.remove(player.getId());
            return false;
        }
        return true;
    }

    /**
     * ARGB shield tint, or 0 for no tint.
     */
    public static int getShieldTint(Entity entity, ItemStack stack) {
        // Returns 0, meaning no tint, when the module is off, the other colouring mod is loaded,
        // colours are off, or the stack is not a shield held by a player.
        ShieldModule module = getInstance();
        if (module == null
                || SHIELD_STATUS_LOADED
                || !module.colors.get()
                || stack == null
                || !stack.is(Items.SHIELD)
                || !(entity instanceof Player player)) {
            return 0;
        }

        boolean own = player == Minecraft.getInstance().player;
        if (own ? module.colorsFor.is("Only others") : module.colorsFor.is("Only me")) {
            return 0;
        }

        boolean disabled;
        if (own) {
            // Your own shield is disabled while its item cooldown runs, so a break that recordStun
            // did not catch still shows.
            disabled = player.getCooldowns().isOnCooldown(stack);
        } else {
            disabled = module.isShieldDown(player);
        }

        if (disabled) {
            // Alpha is forced opaque: a stored 0x00FF5555 is returned as 0xFFFF5555, which keeps
            // the result from being 0, the no-tint value.
            return module.colorDisabled.get() | 0xFF00_0000;
        }
        if (module.colorsDisabledOnly.get()) {
            return 0;
        }

        // Identity comparison, so only the stack being used gets the raising or blocking colour; a
        // second shield in the other hand falls through to the ready colour.
        if (player.isUsingItem()
                && (player.getUseItem() == stack
                        || player.getItemInHand(player.getUsedItemHand()) == stack)) {
            // Blocking is checked before raising; with the matching own-colour switch off, either
            // state uses the ready colour.
            if (player.isBlocking()) {
                return (module.colorsBlocking.get() ? module.colorBlocking.get() : module.colorReady.get())
                        | 0xFF00_0000;
            }
            return (module.colorsRaising.get() ? module.colorRaising.get() : module.colorReady.get())
                    | 0xFF00_0000;
        }
        return module.colorReady.get() | 0xFF00_0000;
    }

    /** Stuns detected so far, or -1 when the module is not enabled. */
    public static int getStunCount() {
        ShieldModule module = getInstance();
        return module == null ? -1 : module.stunCount;
    }

    /** Records a disabled shield for the given entity, as the packet hooks do. */
    public static void triggerStun(LivingEntity target) {
        ShieldModule module = getInstance();
        if (module != null) {
            module.recordStun(target);
        }
    }

    /** Whether the built-in shield fixes apply: supported version and Shield Fixes not loaded. */
    public static boolean isActive() {
        return SUPPORTED_VERSION && !SHIELD_FIXES_LOADED;
    }

    /** Whether the player's view points against the flattened direction from {@code fromPos} to the player. */
    private static boolean isFacingAway(Player player, Vec3 fromPos) {
        // The vector goes from fromPos to the player and its height is dropped, so the result is
        // true when the look has a horizontal part pointing back toward fromPos. For example, with
        // the attacker at x=0, the player at x=5 and the player looking toward -x, the dot product
        // is -1 and the result is true.
        Vec3 view = player.getViewVector(1f);
        Vec3 toAttacker = fromPos.vectorTo(player.position()).normalize();
        Vec3 horizontal = new Vec3(toAttacker.x, 0, toAttacker.z);
        return horizontal.dot(view) < 0;
    }

    private static void playSound(LivingEntity entity, String id) {
        ClientLevel clientWorld = Minecraft.getInstance().level;
        if (clientWorld != null) {
            // The event is built from its id on each call; volume is 1 and pitch is random between
            // 0.8 and 1.2.
            SoundEvent sound =
                    SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(id));
            clientWorld.playLocalSound(
                    entity.getX(),
                    entity.getY(),
                    entity.getZ(),
                    sound,
                    entity.getSoundSource(),
                    1f,
                    0.8f + clientWorld.getRandom().nextFloat() * 0.4f,
                    false);
        }
    }

    /**
     * Clears every tracking map; stunCount and lastMissTime are left as they are.
     */
    private void clearAll() {
        blockingTicks.clear();
        recentAttacks.clear();
        pendingStuns.clear();
        shieldDownUntil.clear();
    }

    @Override
    protected void onReset() {
        clearAll();
    }

    @Override
    public void onTick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level or no player, all tracking is cleared, so ids from an old level are never
        // matched in a new one.
        if (mc.level == null || mc.player == null) {
            clearAll();
            return;
        }

        if (blocking.get() && usesBuiltInShield()) {
            syncShieldUse(mc);
        }
        if (!pendingStuns.isEmpty()) {
            checkStunHits(mc);
        }
        // Expired entries are only swept once the map passes 32; below that they stay until
        // isShieldDown reads them.
        if (shieldDownUntil.size() > 32) {
            long time = currentTime();
            shieldDownUntil.values().removeIf(until -> time > until);
        }
    }

    /** Keeps other players' shield use state set on the client while they hold a shield up. */
    private void syncShieldUse(Minecraft mc) {
        // Called every tick while syncing is on. Each tick a player keeps a shield up, their count
        // rises by one, and the remaining use time is set to 72000 minus the count, so their
        // elapsed use time matches how long the shield has been seen raised.
        for (Player player : mc.level.players()) {
            if (player == mc.player) {
                continue;
            }

            ItemStack using =
                    player.isUsingItem()
                            ? player.getItemInHand(player.getUsedItemHand())
                            : ItemStack.EMPTY;
            if (!using.is(Items.SHIELD)) {
                blockingTicks.remove(player.getUUID());
                continue;
            }

            int ticks = blockingTicks.merge(player.getUUID(), 1, Integer::sum);
            ((LivingEntityUseAccessor) player).amethyst$setUseItem(using);
            ((LivingEntityUseAccessor) player).amethyst$setUseItemRemaining(MAX_USE_TICKS - ticks);
        }
        // Entries are normally removed when a shield is lowered; this sweep only drops players who
        // have left the level, and only once the map holds more than 64.
        if (blockingTicks.size() > 64) {
            blockingTicks.keySet().removeIf(uuid -> mc.level.getPlayerByUUID(uuid) == null);
        }
    }

    /**
     * Counts a stun when one of your attacks on a watched entity, within the window after the axe hit, is seen
     * to land: the entity took damage, lost health, or an attack sound followed the attack.
     */
    private void checkStunHits(Minecraft mc) {
        // An episode expires once the time passes startTime plus the window, ping and 600 ms. With
        // a 1.5 s window and 100 ms ping, it is dropped 2200 ms after the axe hit.
        long time = currentTime();
        long ping = getPingMillis();
        long windowMillis = (long) (stunWindow.get() * 1_000.0);

        var iterator = pendingStuns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, PendingStun> entry = iterator.next();
            PendingStun episode = entry.getValue();

            if (!(mc.level.getEntity(entry.getKey()) instanceof LivingEntity living)
                    || time > episode.startTime + windowMillis + ping + 600L) {
                iterator.remove();
                continue;
            }

            // hurtTime counts down after each hurt, so a rise since the last tick's snapshot means
            // a new hurt. The snapshot is updated every tick whether or not a hit is found.
            boolean damaged = living.hurtTime > episode.hurtTime;
            episode.hurtTime = living.hurtTime;
            float health = totalHealth(living);

            boolean landed = false;
            for (AttackRecord after : recentAttacks) {
                // A follow-up counts when it came after the axe hit, no later than the window, and
                // within ping plus 600 ms of now, and it shows damage, a health drop of more than
                // 0.01 from the value recorded at the hit, or a hit sound stamped after it.
                if (after.entityId == entry.getKey()
                        && after.time > episode.startTime
                        && after.time - episode.startTime <= windowMillis
                        && time - after.time <= ping + 600L
                        && (damaged || health < after.health - 0.01f || lastMissTime > after.time)) {
                    landed = true;
                    break;
                }
            }

            // A confirmed episode is removed right away, so each disabled shield adds to stunCount
            // at most once.
            if (landed) {
                iterator.remove();
                stunCount++;
                playStunFeedback(living);
            }
        }
    }

    private void playStunFeedback(LivingEntity target) {
        if (stunAlert.is("Sound")) {
            // The slider's percent becomes a 0 to 1 volume; at 0 nothing is played. The default
            // "Ding" choice falls through to the arrow-hit-player sound.
            float volume = stunVolume.getFloat() / 100f;
            if (volume > 0f) {
                SoundEvent sound =
                        switch (stunSound.selected()) {
                            case "Orb" -> SoundEvents.EXPERIENCE_ORB_PICKUP;
                            case "Level up" -> SoundEvents.PLAYER_LEVELUP;
                            case "Bell" -> SoundEvents.BELL_BLOCK;
                            case "Anvil" -> SoundEvents.ANVIL_LAND;
                            default -> SoundEvents.ARROW_HIT_PLAYER;
                        };
                Minecraft.getInstance()
                        .getSoundManager()
                        .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(sound, 1f, volume));
            }
        } else if (stunAlert.is("Chat")) {
            // Every {player} in the message is replaced with the target's display name, and the
            // line is shown in colour 0xB48CF0. With the "Off" choice, nothing is sent or played.
            GameBridge.sendChatMessage(
                    Component.literal(
                                    stunMessage
                                            .text()
                                            .replace("{player}", target.getName().getString()))
                            .withColor(0xB48CF0));
        }
    }
}

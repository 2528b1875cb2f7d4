/*
 * Adds shield feedback to the client: block and break sounds, a forced blocking pose on other
 * players, tinted shield colours, and an alert when an axe hit on a player is followed by a
 * confirmed hit. Static hooks resolve the live module through getActive and do nothing when it is
 * off. onPlayerAttack fills recentHits. The shield-break event, the shield-break sound and the
 * hurt hook all feed markStun, which refreshes axe marks and opens stun candidates. onTick later
 * confirms or drops those candidates in checkStunWindows. getShieldColour reads the marks through
 * isMarked, and clearAll empties the shared maps on disable or when no level or player exists.
 */
package dev.amethyst.client.combat;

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

import dev.amethyst.client.util.ChatMessenger;
import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.ChoiceSetting;
import dev.amethyst.client.config.settings.ColorSetting;
import dev.amethyst.client.config.settings.NumberSetting;
import dev.amethyst.client.config.settings.SettingGroup;
import dev.amethyst.client.config.settings.TextSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;

public final class ShieldModule extends Module {

  public static final ModuleInfo info =
      new ModuleInfo(
          "shield",
          "Shield",
          "Shield sounds and blocking that always shows (from Shield Fixes), shield colours (like ShieldStatus), and an alert"
              + " when you stun a player: shield disabled with an axe, then hit.",
          ModuleCategory.COMBAT,
          false,
          false);

  /** Entity event id for a shield breaking. */
  private static final byte breakStatus = 30;

  /** A shield's vanilla max use duration. */
  private static final int useDuration = 72_000;

  /** How long an adaptive axe mark stands before it is forgotten. */
  private static final long markDurationMs = 5_000L;

  private static final boolean supportedVersion =
      "26.1.2".equals("1.21.1")
          || "26.1.2".equals("1.21.3")
          || "26.1.2".equals("1.21.4");

  /**
   * When Shield Fixes is loaded, the sound and forced-blocking branches are skipped. When
   * ShieldStatus is loaded, getShieldColour returns 0 and applies no tint.
   */
  private static final boolean shieldFixesLoaded = FabricLoader.getInstance().isModLoaded("shieldfixes");
  private static final boolean shieldStatusLoaded = FabricLoader.getInstance().isModLoaded("shieldstatus");

  /** One recent hit by the local player, kept for correlation and stun detection. */
  private record HitRecord(int attackerId, long attackTime, boolean wasAxe, float healthAtHit) {}

  /** A pending stun check: an axe hit on a player, awaiting the follow-up hit's evidence. */
  private static final class StunWindow {
    /**
     * Time of the axe hit that opened this window, copied from its HitRecord; follow-up hits must
     * come strictly after it.
     */
    final long startTime;
    /**
     * Time markStun opened the window; markStun ignores repeat signals for the same victim within
     * 300 ms of it.
     */
    final long hitTime;
    /**
     * hurtTime seen on the previous check; a rise since then counts as fresh damage evidence.
     */
    int lastHurtTime;

    StunWindow(long startTime, long hitTime, int lastHurtTime) {
      this.startTime = startTime;
      this.hitTime = hitTime;
      this.lastHurtTime = lastHurtTime;
    }
  }

  private final SettingGroup generalGroup = register(new SettingGroup("General"));

  private final BooleanSetting soundsSetting =
      register(new BooleanSetting("sounds", "Shield sounds (blocked and disabled)", true));

  private final BooleanSetting blockingSetting =
      register(new BooleanSetting("blocking", "Always show players blocking", true));

  private final SettingGroup colourGroup = register(new SettingGroup("Colours"));

  private final BooleanSetting coloursSetting =
      register(new BooleanSetting("colors", "Shield colours", true));

  private final ChoiceSetting colorsForSetting =
      (ChoiceSetting) register(new ChoiceSetting("colors_for", "Colour shields of", "Everyone", "Everyone", "Only me", "Only others"))
          .visibleWhen(coloursSetting::get);

  private final BooleanSetting disabledOnlySetting =
      (BooleanSetting) register(new BooleanSetting("colors_disabled_only", "Only colour disabled shields", false))
          .visibleWhen(coloursSetting::get);

  /**
   * Shown only when disabled-only is off, because getShieldColour returns 0 before it ever reaches
   * the ready colour in that mode.
   */
  private final ColorSetting readyColour =
      (ColorSetting) register(new ColorSetting("color_ready", "Ready colour", 0xFF55FF55)).visibleWhen(() -> coloursSetting.get() && !disabledOnlySetting.get());

  private final ColorSetting disabledColour =
      (ColorSetting) register(new ColorSetting("color_disabled", "Disabled colour", 0xFFFF5555)).visibleWhen(coloursSetting::get);

  private final BooleanSetting raisingOwnSetting =
      (BooleanSetting) register(new BooleanSetting("colors_raising", "Own colour while raising", false))
          .visibleWhen(() -> coloursSetting.get() && !disabledOnlySetting.get());

  private final ColorSetting raisingColour =
      (ColorSetting) register(new ColorSetting("color_raising", "Raising colour", 0xFFFFFF55))
          .visibleWhen(() -> coloursSetting.get() && !disabledOnlySetting.get() && raisingOwnSetting.get());

  private final BooleanSetting blockingOwnSetting =
      (BooleanSetting) register(new BooleanSetting("colors_blocking", "Own colour while blocking", false))
          .visibleWhen(() -> coloursSetting.get() && !disabledOnlySetting.get());

  private final ColorSetting blockingColour =
      (ColorSetting) register(new ColorSetting("color_blocking", "Blocking colour", 0xFF55AAFF))
          .visibleWhen(() -> coloursSetting.get() && !disabledOnlySetting.get() && blockingOwnSetting.get());

  private final SettingGroup stunGroup = register(new SettingGroup("Stun detection"));

  private final BooleanSetting stunSetting =
      register(new BooleanSetting("stun", "Stun detection", false));

  /**
   * Entered in seconds from 0.5 to 3.0 in 0.1 steps; checkStunWindows converts it to milliseconds,
   * so 1.5 becomes 1500.
   */
  private final NumberSetting stunWindowSetting =
      (NumberSetting) register(new NumberSetting("stun_window", "Follow-up hit within", 1.5, 0.5, 3.0, 0.1, " s"))
          .visibleWhen(stunSetting::get);

  private final ChoiceSetting stunAlertSetting =
      (ChoiceSetting) register(new ChoiceSetting("stun_alert", "Stun alert", "Sound", "Sound", "Chat", "Off")).visibleWhen(stunSetting::get);

  private final ChoiceSetting stunSoundSetting =
      (ChoiceSetting) register(new ChoiceSetting("stun_sound", "Sound", "Ding", "Ding", "Orb", "Level up", "Bell", "Anvil"))
          .visibleWhen(() -> stunSetting.get() && stunAlertSetting.is("Sound"));

  /**
   * Percent from 0 to 100; playStunFeedback divides it by 100, and 0 suppresses the sound
   * entirely.
   */
  private final NumberSetting stunVolumeSetting =
      (NumberSetting) register(new NumberSetting("stun_volume", "Volume", 100.0, 0.0, 100.0, 5.0, "%"))
          .visibleWhen(() -> stunSetting.get() && stunAlertSetting.is("Sound"));

  private final TextSetting stunMessageSetting =
      (TextSetting) register(new TextSetting("stun_message", "Message ({player} for the name)", "Stunned {player}!", 80))
          .visibleWhen(() -> stunSetting.get() && stunAlertSetting.is("Chat"));

  /** Players seen holding a shield, and how many ticks they have held it. */
  private final Map<UUID, Integer> shieldUseCounts = new HashMap<>();

  /** Ring buffer of the local player's recent hits, for correlation and stun detection. */
  private final ArrayDeque<HitRecord> recentHits = new ArrayDeque<>();

  /** Axe hits on players awaiting follow-up evidence, keyed by the victim's entity id. */
  private final Map<Integer, StunWindow> stunCandidates = new HashMap<>();

  /** Adaptive axe marks: victim's entity id to the time the mark expires. */
  private final Map<Integer, Long> markedPlayers = new HashMap<>();

  /**
   * Set by onLevelSound when an attack sound lands near the local player; checkStunWindows treats
   * a swing after a hit as evidence that the hit connected.
   */
  private long lastSwingTime;
  /**
   * Incremented once per confirmed stun and reported by getStunCount; clearAll does not reset it.
   */
  private int stunCount;

  public ShieldModule() { super(info); }

  /**
   * Every hook starts here: it returns null unless the entry is registered, holds a ShieldModule,
   * and that module is on.
   */
  private static ShieldModule getActive() {
    ModuleManager.ModuleEntry entry = ModuleManager.get(info.id());
    return entry != null && entry.module() instanceof ShieldModule m && m.isOn() ? m : null;
  }

  private static long now() { return System.currentTimeMillis(); }

  private static float getHealthWithAbsorption(Entity entity) {
    // Health plus absorption, so damage that only removes absorption hearts still shows as a drop;
    // non-living entities give 0.
    return entity instanceof LivingEntity l ? l.getHealth() + l.getAbsorptionAmount() : 0.0f;
  }

  /** Estimated round-trip latency in ms from the tab list, clamped so correlation stays sane. */
  private static long getLatency() {
    Minecraft mc = Minecraft.getInstance();
    ClientPacketListener handler = mc.getConnection();
    PlayerInfo info = handler != null && mc.player != null ? handler.getPlayerInfo(mc.player.getUUID()) : null;
    // With no tab-list entry the estimate is 100 ms; otherwise a ping of 20 becomes 50 and a ping
    // of 2000 becomes 1000.
    return info == null ? 100 : Math.max(50, Math.min(1000, info.getLatency()));
  }

  /** True when Shield Fixes is not loaded, so its shield features are provided here. */
  private boolean noShieldFixes() { return !shieldFixesLoaded; }

  // ===== Hooks =====

  /** The local player attacked an entity: play the blocked sound if due, and record the hit. */
  public static void onPlayerAttack(Player player, Entity target) {
    ShieldModule m = getActive();
    if (m == null) return;

    long currentTime = now();
    boolean wasAxe = player.getMainHandItem().is(ItemTags.AXES);

    // The blocked sound plays only when the target is a player already blocking, the shield faces
    // the attacker, and the hit was not with an axe.
    if (m.soundsSetting.get() && m.noShieldFixes() && supportedVersion && target instanceof Player p && p.isBlocking()) {
      if (isFacingAway(p, player.position()) && !wasAxe) {
        playEventSound(p, "item.shield.block");
      }
    }

    // The record's attackerId field holds the target's entity id, and every later lookup matches
    // on that.
    m.recentHits.addLast(new HitRecord(target.getId(), currentTime, wasAxe, getHealthWithAbsorption(target)));

    // The record just added has age 0, so this loop never empties the deque and peekFirst always
    // has an element. It keeps at most 32 records and none older than 3000 ms; for example, a 33rd
    // entry pushes out the oldest.
    while (m.recentHits.size() > 32 || currentTime - m.recentHits.peekFirst().attackTime > 3000L) {
      m.recentHits.removeFirst();
    }
  }

  /** An entity event arrived: status 30 is a shield breaking. */
  public static void onEntityStatus(Entity entity, byte eventId) {
    ShieldModule m = getActive();
    if (m == null) return;

    // markStun runs whatever the sound setting is, so marks and candidates still form with sounds
    // off.
    if (eventId == breakStatus && entity instanceof LivingEntity l) {
      if (m.soundsSetting.get() && m.noShieldFixes()) {
        playEventSound(l, "item.shield.break");
      }
      m.markStun(l);
    }
  }

  /** A sound played on the client: a shield breaking marks the nearest candidate, and a player attack sound close to us records a swing. */
  public static void onLevelSound(String soundId, double x, double y, double z) {
    ShieldModule m = getActive();
    Minecraft mc = Minecraft.getInstance();
    if (m == null || mc.level == null || mc.player == null) return;
    if (!soundId.startsWith("minecraft:")) return;

    // Strips the 10-character "minecraft:" prefix checked above, so "minecraft:item.shield.break"
    // becomes "item.shield.break".
    String id = soundId.substring(10);
    Vec3 pos = new Vec3(x, y, z);

    if (id.equals("item.shield.break")) {
      LivingEntity best = null;
      // Squared distance, so only sources within 2.5 blocks of the sound qualify.
      double bestDist = 6.25;
      // First pass: the nearest other player holding a shield in either hand.
      for (Player p : mc.level.players()) {
        double dist = p.position().distanceToSqr(pos);
        if (p != mc.player && dist < bestDist && (p.getMainHandItem().is(Items.SHIELD) || p.getOffhandItem().is(Items.SHIELD))) {
          bestDist = dist;
          best = p;
        }
      }
      // Second pass: any recent hit target other than the local player that is even closer
      // replaces the first pass's pick, so the winner is the single nearest entity across both
      // sets.
      for (HitRecord hit : m.recentHits) {
        if (mc.level.getEntity(hit.attackerId) instanceof LivingEntity a && a != mc.player) {
          double dist = a.position().distanceToSqr(pos);
          if (dist < bestDist) {
            bestDist = dist;
            best = a;
          }
        }
      }
      if (best != null) m.markStun(best);
    } else if (id.startsWith("entity.player.attack.") && !id.equals("entity.player.attack.nodamage")) {
      // A swing is recorded only within 1.5 blocks of the local player, and only when no stun
      // candidate stands closer to the sound, so a victim's own attack sound is not taken for
      // ours.
      double distToPlayer = mc.player.position().distanceToSqr(pos);
      if (distToPlayer < 2.25 && !isNearTrackedEntity(m, mc, pos, distToPlayer)) {
        m.lastSwingTime = now();
      }
    }
  }

  /**
   * Returns true when any candidate still present in the level is strictly closer to the sound
   * than the local player; candidates whose entity is gone are skipped.
   */
  private static boolean isNearTrackedEntity(ShieldModule m, Minecraft mc, Vec3 pos, double distToPlayer) {
    for (Map.Entry<Integer, StunWindow> entry : m.stunCandidates.entrySet()) {
      Entity entity = mc.level.getEntity(entry.getKey());
      if (entity != null && entity.position().distanceToSqr(pos) < distToPlayer) {
        return true;
      }
    }
    return false;
  }

  /** Marks a stun: adaptive axe-mark refresh for players, and (opt-in) a held stun candidate. */
  private void markStun(LivingEntity victim) {
    long currentTime = now();
    Minecraft mc = Minecraft.getInstance();
    if (victim instanceof Player && victim != mc.player) {
      // Each signal pushes the expiry to 5000 ms from now, so repeated hurts keep the mark alive.
      markedPlayers.put(victim.getId(), currentTime + markDurationMs);
    }

    if (!stunSetting.get()) return;
    StunWindow existing = stunCandidates.get(victim.getId());
    // Signals within 300 ms of an existing window are ignored, so a hurt and a break in the same
    // exchange do not restart it.
    if (existing != null && currentTime - existing.hitTime < 300L) return;

    // getLatency is clamped to 50–1000, so this ranges from 500 to 1450 ms; with a latency of 100
    // ms the axe hit must be at most 550 ms old.
    long maxWindow = Math.min(1500L, this.getLatency() + 450L);
    // recentHits runs oldest first, so the window starts from the earliest qualifying axe hit on
    // this victim.
    for (HitRecord r : recentHits) {
      if (r.attackerId == victim.getId() && r.wasAxe && currentTime - r.attackTime <= maxWindow) {
        stunCandidates.put(victim.getId(), new StunWindow(r.attackTime, currentTime, victim.hurtTime));
        return;
      }
    }
  }

  /** Whether a player was axe-marked and is not legitimately using a shield. */
  private boolean isMarked(Player p) {
    Long expiry = markedPlayers.get(p.getId());
    if (expiry == null) return false;
    // A mark counts only while unexpired and while the player is not raising a shield. Once it
    // fails either test it is removed, so raising a shield ends the mark early.
    if (now() <= expiry && (!p.isUsingItem() || !p.getUseItem().is(Items.SHIELD))) return true;
    markedPlayers.remove(p.getId());
    return false;
  }

  // ===== Shield colours =====

  public static int getShieldColour(Entity entity, ItemStack item) {
    ShieldModule m = getActive();
    if (m == null || shieldStatusLoaded) return 0;
    if (!m.coloursSetting.get() || item == null || !item.is(Items.SHIELD) || !(entity instanceof Player p)) return 0;

    boolean self = p == Minecraft.getInstance().player;
    // Returning 0 means no tint; "Only others" skips the local player and "Only me" skips everyone
    // else.
    if (self ? m.colorsForSetting.is("Only others") : m.colorsForSetting.is("Only me")) return 0;

    // The local player is judged by the real item cooldown; other players can only be judged by
    // the axe mark.
    if (self ? p.getCooldowns().isOnCooldown(item) : m.isMarked(p)) {
      // ORing forces full alpha, so 0x55FF55 becomes 0xFF55FF55 whatever alpha the setting holds.
      return 0xFF000000 | m.disabledColour.get();
    }
    if (m.disabledOnlySetting.get()) return 0;
    // Reference checks ensure only the stack actually in use gets the raising or blocking colour,
    // not a second shield in the other hand.
    if (p.isUsingItem() && (p.getUseItem() == item || p.getItemInHand(p.getUsedItemHand()) == item)) {
      if (p.isBlocking()) {
        return 0xFF000000 | (m.blockingOwnSetting.get() ? m.blockingColour.get() : m.readyColour.get());
      }
      return 0xFF000000 | (m.raisingOwnSetting.get() ? m.raisingColour.get() : m.readyColour.get());
    }
    return 0xFF000000 | m.readyColour.get();
  }

  /** Stuns detected this session (local stats); -1 when the module is off. */
  public static int getStunCount() {
    ShieldModule m = getActive();
    return m == null ? -1 : m.stunCount;
  }

  /** A living entity took damage: the passive stun hurt signal. */
  public static void onEntityHurt(LivingEntity entity) {
    ShieldModule m = getActive();
    if (m != null) m.markStun(entity);
  }

  /**
   * True only when the version flag is set and Shield Fixes is absent.
   */
  public static boolean isEnabled() { return supportedVersion && !shieldFixesLoaded; }

  // ===== Helpers =====

  /** Whether the blocker faces the attacker's position, judged on the horizontal plane. */
  private static boolean isFacingAway(Player blocker, Vec3 attacker) {
    Vec3 look = blocker.getViewVector(1.0F);
    // Points from the attacker to the blocker with height dropped. A negative dot product means
    // the look vector has a component back toward the attacker: with the attacker at x=0, the
    // blocker at x=2 and a look of (-1,0,0), the dot is -1 and the result is true.
    Vec3 toB = attacker.vectorTo(blocker.position()).normalize();
    return (new Vec3(toB.x, 0.0, toB.z)).dot(look) < 0.0;
  }

  private static void playEventSound(LivingEntity source, String soundName) {
    ClientLevel level = Minecraft.getInstance().level;
    if (level != null) {
      SoundEvent sound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(soundName));
      // Plays only on this client at the source entity, with full volume and a random pitch from
      // 0.8 to 1.2.
      level.playLocalSound(source.getX(), source.getY(), source.getZ(), sound, source.getSoundSource(), 1.0F, 0.8F + level.getRandom().nextFloat() * 0.4F, false);
    }
  }

  /**
   * Empties the tracking maps only; lastSwingTime and stunCount survive.
   */
  private void clearAll() {
    shieldUseCounts.clear();
    recentHits.clear();
    stunCandidates.clear();
    markedPlayers.clear();
  }

  @Override
  protected void onDisable() { clearAll(); }

  @Override
  public void onTick() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null) {
      // With no level or player, for example after leaving a world, all state is dropped so stale
      // entity ids cannot match entities in the next level.
      clearAll();
      return;
    }

    if (this.blockingSetting.get() && noShieldFixes()) {
      trackShieldUsers(mc);
    }

    if (!stunCandidates.isEmpty()) {
      checkStunWindows(mc);
    }

    // Expired marks are normally dropped lazily in isMarked; this sweep runs only once more than
    // 32 have built up.
    if (markedPlayers.size() > 32) {
      long currentTime = now();
      markedPlayers.values().removeIf(expiry -> currentTime > expiry.longValue());
    }
  }

  private void trackShieldUsers(Minecraft mc) {
    for (Player p : mc.level.players()) {
      if (p == mc.player) continue;
      // Only the stack in the hand being used counts; a player merely holding a shield is removed
      // from the map, so their count restarts at 1 on the next raise.
      ItemStack useItem = p.isUsingItem() ? p.getItemInHand(p.getUsedItemHand()) : ItemStack.EMPTY;
      if (!useItem.is(Items.SHIELD)) {
        shieldUseCounts.remove(p.getUUID());
        continue;
      }
      int used = shieldUseCounts.merge(p.getUUID(), 1, Integer::sum);
      LivingEntityUseAccessor access = (LivingEntityUseAccessor) p;
      access.amethyst$setUseItem(useItem);
      // Remaining time is the vanilla maximum minus the ticks this client has seen, so on the
      // third tick it is 71997 and the elapsed use reads as 3 ticks.
      access.amethyst$setUseItemRemaining(useDuration - used);
    }
    if (shieldUseCounts.size() > 64) {
      // Trims the map, once it passes 64 entries, to players still present in the level.
      shieldUseCounts.keySet().removeIf(uuid -> mc.level.getPlayerByUUID(uuid) == null);
    }
  }

  private void checkStunWindows(Minecraft mc) {
    long currentTime = now();
    long latency = getLatency();
    // A 1.5 s setting gives 1500 ms.
    long windowMillis = (long) (stunWindowSetting.get() * 1000.0);
    Iterator<Map.Entry<Integer, StunWindow>> it = stunCandidates.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry<Integer, StunWindow> entry = it.next();
      StunWindow h = entry.getValue();

      // A candidate is dropped when its entity is gone or not living, or when the time passes the
      // axe hit plus the window, the latency and 600 ms. For example, a 1500 ms window with 100 ms
      // latency expires 2200 ms after the hit.
      if (!(mc.level.getEntity(entry.getKey()) instanceof LivingEntity ll) || currentTime > h.startTime + windowMillis + latency + 600L) {
        it.remove();
        continue;
      }

      // Compared against the previous tick's snapshot, which is then updated so each rise is
      // counted once.
      boolean hurtTriggered = ll.hurtTime > h.lastHurtTime;
      h.lastHurtTime = ll.hurtTime;
      float currentHealth = getHealthWithAbsorption(ll);

      for (HitRecord e : recentHits) {
        // A follow-up must target the same entity, land after the axe hit and within the window of
        // it, and be at most latency plus 600 ms old. It also needs one piece of evidence: new
        // hurt, health more than 0.01 below the value at that hit, or a swing sound after it.
        if (e.attackerId == entry.getKey() && e.attackTime > h.startTime && (long)(e.attackTime - h.startTime) <= windowMillis && currentTime - e.attackTime <= latency + 600L && (hurtTriggered || currentHealth < e.healthAtHit - 0.01f || lastSwingTime > e.attackTime)) {
          it.remove();
          stunCount++;
          playStunFeedback(ll);
          // The entry was just removed through the iterator, so the scan of hits must stop before
          // another match tries to remove it again.
          break;
        }
      }
    }
  }

  private void playStunFeedback(LivingEntity victim) {
    if (stunAlertSetting.is("Sound")) {
      float volume = stunVolumeSetting.getFloat() / 100.0F;
      // A volume of 0 plays nothing rather than a silent sound.
      if (volume <= 0.0F) return;

      SoundEvent sound =
          switch (stunSoundSetting.selected()) {
            case "Orb" -> SoundEvents.EXPERIENCE_ORB_PICKUP;
            case "Level up" -> SoundEvents.PLAYER_LEVELUP;
            case "Bell" -> SoundEvents.BELL_BLOCK;
            case "Anvil" -> SoundEvents.ANVIL_LAND;
            // "Ding", the default choice, maps here.
            default -> SoundEvents.ARROW_HIT_PLAYER;
          };
      // The sound plays as a UI sound at pitch 1.0 and the chosen volume, independent of where the
      // victim stands.
      Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0f, volume));
    } else if (stunAlertSetting.is("Chat")) {
      // Each "{player}" in the message is replaced by the victim's name; the "Off" choice matches
      // neither branch and does nothing.
      ChatMessenger.send(Component.literal(stunMessageSetting.text().replace("{player}", victim.getName().getString())).withColor(0xB48CF0));
    }
  }
}

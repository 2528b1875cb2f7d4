package dev.amethyst.client.combat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;

/**
 * Tracks totem pops per player, appended to the player's name tag via {@link #appendPops}.
 *
 * <p>A totem pop is entity event 35, a death event 3, both handled in {@link #onEntityEvent}.
 */
public final class TotemPopsModule extends Module {

  public static final ModuleInfo info =
      new ModuleInfo(
          "totem_pops",
          "Totem pops",
          "Totems each player popped, after their name tag.",
          ModuleCategory.COMBAT,
          false,
          false);

  /** Entity event id for a totem pop. */
  private static final byte popStatus = 35;

  /** Entity event id for death (resets a player's count). */
  private static final byte deathStatus = 3;

  /** Chat phrases that mark a new round (clears all counts). */
  private static final List<String> winMessages =
      List.of("Winners:", "has won the round.", "has won the game!", "Winner: NONE!", "Match Complete");

  private final Map<UUID, Integer> popCounts = new HashMap<>();
  private Object lastLevel;

  public TotemPopsModule() { super(info); }

  private static TotemPopsModule getActive() {
    ModuleManager.ModuleEntry entry = ModuleManager.get(info.id());
    return entry != null && entry.module() instanceof TotemPopsModule m && m.isOn() ? m : null;
  }

  /** Pop count for a player (0 when none yet), or -1 when the module is not registered. */
  public static int getPops(UUID uuid) {
    // Reads counts even while the module is off, as long as it is registered; only -1 means
    // unregistered.
    ModuleManager.ModuleEntry entry = ModuleManager.get(info.id());
    return entry != null && entry.module() instanceof TotemPopsModule m
        ? m.popCounts.getOrDefault(uuid, 0)
        : -1;
  }

  private static int popColour(int pops) {
    // Colour steps every two pops, and 9 or more is red. appendPops only shows counts of at least
    // 1.
    return switch (pops) {
      case 1, 2 -> 0x55FF55;
      case 3, 4 -> 0x00AA00;
      case 5, 6 -> 0xFFFF55;
      case 7, 8 -> 0xFFAA00;
      default -> 0xFF5555;
    };
  }

  /** Appends " | -N" to {@code name}, or returns it unchanged when the module is off / no pops yet. */
  public static Component appendPops(UUID uuid, Component name) {
    TotemPopsModule m = getActive();
    if (m == null || name == null) return name;
    Integer pops = m.popCounts.get(uuid);
    // A player with no recorded pops keeps the bare name.
    if (pops == null) return name;
    MutableComponent out = Component.empty();
    out.append(name)
        .append(" ")
        .append(Component.literal("| ").withStyle(ChatFormatting.GRAY))
        .append(Component.literal("-" + pops).withColor(popColour(pops)));
    return out;
  }

  /** A player took a totem = pop; died = reset. */
  public static void onEntityEvent(Entity entity, byte id) {
    TotemPopsModule m = getActive();
    if (m == null || !(entity instanceof Player p)) return;
    if (id == deathStatus) {
      // Death removes the entry rather than zeroing it, so no "-0" suffix is shown.
      m.popCounts.remove(p.getUUID());
    } else if (id == popStatus) {
      m.popCounts.merge(p.getUUID(), 1, Integer::sum);
    }
  }

  /** A round won (chat) resets all counts. */
  public static void onChatMessage(Component message) {
    TotemPopsModule m = getActive();
    // No text scan when nothing is counted.
    if (m == null || message == null || m.popCounts.isEmpty()) return;
    String text = message.getString();
    for (String win : winMessages) {
      // Substring match, so any chat line containing a phrase clears every count.
      if (text.contains(win)) {
        m.popCounts.clear();
        return;
      }
    }
  }

  @Override
  protected void onEnable() { lastLevel = Minecraft.getInstance().level; }

  @Override
  protected void onDisable() { popCounts.clear(); }

  @Override
  public void onTick() {
    Minecraft mc = Minecraft.getInstance();
    // Compared by reference; a new level object, such as a world or dimension change, clears all
    // counts.
    if (mc.level != lastLevel) {
      lastLevel = mc.level;
      popCounts.clear();
    }
    // The local player's count is removed every tick while dying.
    if (mc.player != null && mc.player.isDeadOrDying()) {
      popCounts.remove(mc.player.getUUID());
    }
  }
}

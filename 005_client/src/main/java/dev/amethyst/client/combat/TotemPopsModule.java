/*
 * Counts totem pops per player, keyed by UUID, from entity status bytes, and appends the count to
 * player names through appendPops. The status hook adds to or removes one player's count. A chat
 * message containing a round-end marker clears all counts, and onTick clears them on a world
 * change and removes the local player's count while it is dead. Static hooks act only while
 * getInstance finds the module active.
 */
package dev.amethyst.client.combat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Counts the totems each player popped, from entity statuses, and shows the count after
 * their name. Counts reset on a world change, at round-end chat messages and on death.
 */
public final class TotemPopsModule extends Module {

    /**
     * getInstance and getPops look this id up in ModuleRegistry.
     */
    public static final ModuleInfo INFO = new ModuleInfo("totem_pops", "Totem pops",
            "Totems each player popped, after their name tag.", Category.COMBAT, false, false);

    /** Entity status of a totem pop. */
    private static final byte TOTEM_POP_STATUS = 35;
    /** Entity status that clears a player's count. */
    private static final byte TOTEM_CLEAR_STATUS = 3;

    /** Chat text that ends a round and clears all counts. */
    private static final List<String> ROUND_END_MARKERS = List.of(
            "Winners:",
            "has won the round.",
            "has won the game!",
            "Winner: NONE!",
            "Match Complete");

    /**
     * A player has an entry only after their first pop, so appendPops leaves names with no pops
     * unchanged.
     */
    private final Map<UUID, Integer> popCounts = new HashMap<>();
    /**
     * Compared by reference in onTick to detect a world change.
     */
    private Object lastWorld;

    public TotemPopsModule() {
        super(INFO);
    }

    /**
     * Null when the module is missing, of another type, or inactive.
     */
    private static TotemPopsModule getInstance() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.peekModule() instanceof TotemPopsModule module && module.isActive()
                ? module : null;
    }

    /** Pops counted for this player, or -1 when the module is not registered. */
    public static int getPops(UUID uuid) {
        // Does not require the module to be active; onDisable clears the map, so an inactive
        // module reports 0.
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.peekModule() instanceof TotemPopsModule module
                ? module.popCounts.getOrDefault(uuid, 0) : -1;
    }

    /**
     * Counts share a colour in pairs, 1–2 up to 7–8. Any other value, including 9 and above, falls
     * to the default.
     */
    private static int popColor(int pops) {
        return switch (pops) {
            case 1, 2 -> 0x55FF55;
            case 3, 4 -> 0x00AA00;
            case 5, 6 -> 0xFFFF55;
            case 7, 8 -> 0xFFAA00;
            default -> 0xFF5555;
        };
    }

    public static class_2561 appendPops(UUID uuid, class_2561 name) {
        TotemPopsModule module = getInstance();
        if (name == null || module == null) {
            // The name is returned unchanged when it is null, when the module is off, or when the
            // player has no pops.
            return name;
        }
        Integer pops = module.popCounts.get(uuid);
        if (pops == null) {
            return name;
        }
        class_5250 text = class_2561.method_43473();
        // Builds the name, a space, a formatted "| " separator, then "-N" coloured by popColor;
        // with 3 pops the suffix reads "-3".
        text.method_10852(name)
                .method_27693(" ")
                .method_10852(class_2561.method_43470("| ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("-" + pops).method_54663(popColor(pops)));
        return text;
    }

    public static void onEntityStatus(class_1297 entity, byte status) {
        TotemPopsModule module = getInstance();
        if (module == null || !(entity instanceof class_1657 player)) {
            return;
        }
        if (status == TOTEM_CLEAR_STATUS) {
            // The clear status removes this player's count; a pop adds one, starting from 1.
            module.popCounts.remove(player.method_5667());
        } else if (status == TOTEM_POP_STATUS) {
            module.popCounts.merge(player.method_5667(), 1, Integer::sum);
        }
    }

    public static void onChatMessage(class_2561 message) {
        TotemPopsModule module = getInstance();
        // Chat is not scanned while no counts exist.
        if (module == null || message == null || module.popCounts.isEmpty()) {
            return;
        }
        String text = message.getString();
        for (String marker : ROUND_END_MARKERS) {
            // The first marker found anywhere in the text clears every count.
            if (text.contains(marker)) {
                module.popCounts.clear();
                return;
            }
        }
    }

    @Override
    protected void onEnable() {
        // Records the current world so that the first tick after enabling does not treat it as a
        // change.
        lastWorld = class_310.method_1551().field_1687;
    }

    @Override
    protected void onDisable() {
        popCounts.clear();
    }

    @Override
    public void onTick() {
        class_310 mc = class_310.method_1551();

        // Any change of world reference, including to or from null, clears all counts.
        if (mc.field_1687 != lastWorld) {
            lastWorld = mc.field_1687;
            popCounts.clear();
        }

        // The local player's count resets on death.
        if (mc.field_1724 != null && mc.field_1724.method_29504()) {
            // Removed on each tick while the local player is dead.
            popCounts.remove(mc.field_1724.method_5667());
        }
    }
}

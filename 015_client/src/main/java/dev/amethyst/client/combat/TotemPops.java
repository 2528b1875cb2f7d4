package dev.amethyst.client.combat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Counts how many totems each player has popped and shows the tally beside
 * their name tag. A player's tally resets when they die; all tallies reset
 * when a win message arrives or the world changes.
 */
public final class TotemPops extends Module {

    /**
     * Only the id is shown here; activeInstance and popCountOf both look the module up by
     * INFO.id(), so changing the id changes which entry they find.
     */
    public static final ModuleInfo INFO =
            new ModuleInfo("totem_pops", "Totem pops",
                    "Totems each player popped, after their name tag.",
                    ModuleCategory.PVP, false, false);

    /**
     * POP_EVENT and DEATH_EVENT are the status bytes onStatusEvent compares against. Any other
     * byte leaves the tallies alone.
     */
    private static final byte POP_EVENT = 35;
    private static final byte DEATH_EVENT = 3;

    /** Server messages that end a round — the tallies start over. */
    private static final List<String> WIN_MESSAGES = List.of(
            "Winners:", "has won the round.", "has won the game!",
            "Winner: NONE!", "Match Complete");

    /**
     * This map is keyed by player UUID and holds only counts of 1 or more. A player with no pops
     * has no entry, and decorateName relies on that to leave the name unchanged.
     */
    private final Map<UUID, Integer> popCounts = new HashMap<>();
    /**
     * This holds the object last seen in minecraft.field_1687. It is compared by reference, so any
     * different object clears every tally.
     */
    private Object lastWorld;

    public TotemPops() {
        super(INFO);
    }

    /** The live instance, if the user has switched the module on. */
    private static TotemPops activeInstance() {
        // Unlike popCountOf, this also requires isActive(). An existing but switched-off module
        // therefore counts as absent.
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.id());
        return entry != null && entry.getExistingModule() instanceof TotemPops pops
                && pops.isActive() ? pops : null;
    }

    /** Pops recorded for {@code id}; {@code -1} when the module is not registered. */
    public static int popCountOf(UUID id) {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.id());
        // An existing module is enough here, even if it is inactive. A player with no entry reads
        // 0, and -1 means only that there is no such module.
        return entry != null && entry.getExistingModule() instanceof TotemPops pops
                ? pops.popCounts.getOrDefault(id, 0) : -1;
    }

    /** Green for few pops, through yellow and orange, to red for many. */
    private static int colorFor(int pops) {
        // Counts come in steps of two: 1–2 and 3–4 are the green shades, 5–6 yellow, 7–8 orange.
        // Any other value, including 9 or more and 0, is red.
        if (pops == 1 || pops == 2) return 0x55FF55;
        if (pops == 3 || pops == 4) return 0x00AA00;
        if (pops == 5 || pops == 6) return 0xFFFF55;
        if (pops == 7 || pops == 8) return 0xFFAA00;
        return 0xFF5555;
    }

    // ----------------------------------------------------------- Hooks

    /**
     * Appends the tally to a name. Returns the name untouched while the module
     * is off or the player has no tally.
     */
    public static class_2561 decorateName(UUID id, class_2561 name) {
        TotemPops pops = activeInstance();
        // A null name is passed straight back, so callers need no null check of their own.
        if (name == null || pops == null) return name;
        Integer count = pops.popCounts.get(id);
        if (count == null) return name;
        // This builds: name, a space, a "| " in the class_124.field_1080 style, then "-count" in
        // the colour for that count. For example, 3 pops gives "Name | -3".
        return class_2561.method_43473().method_10852(name).method_27693(" ")
                .method_10852(class_2561.method_43470("| ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("-" + count).method_54663(colorFor(count)));
    }

    /** Watches the two entity events that change the tally. */
    public static void onStatusEvent(class_1297 entity, byte status) {
        TotemPops pops = activeInstance();
        if (pops == null || !(entity instanceof class_1657 player)) return;
        // A death removes the entry rather than setting it to zero, so the next pop starts again
        // at 1.
        if (status == DEATH_EVENT) pops.popCounts.remove(player.method_5667());
        else if (status == POP_EVENT) pops.popCounts.merge(player.method_5667(), 1, Integer::sum);
    }

    /** Clears every tally when a round ends. */
    public static void onChatMessage(class_2561 message) {
        TotemPops pops = activeInstance();
        // With no tallies there is nothing to clear, so the message text is not even converted to
        // a string.
        if (pops == null || message == null || pops.popCounts.isEmpty()) return;
        String text = message.getString();
        for (String win : WIN_MESSAGES) {
            // This is a substring match, so a win phrase anywhere in a longer message also clears
            // the tallies.
            if (text.contains(win)) {
                pops.popCounts.clear();
                return;
            }
        }
    }

    @Override
    protected void onEnable() {
        // Recording the current value here stops the first tick after enabling from seeing a
        // change and clearing.
        lastWorld = class_310.method_1551().field_1687;
    }

    @Override
    protected void onDisable() {
        // Switching the module off and on again starts from an empty tally.
        popCounts.clear();
    }

    @Override
    public void tick() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 != lastWorld) {
            lastWorld = minecraft.field_1687;
            popCounts.clear();
        }
        // The local player's own entry is dropped on every tick where method_29504() is true, not
        // only once.
        if (minecraft.field_1724 != null && minecraft.field_1724.method_29504())
            popCounts.remove(minecraft.field_1724.method_5667());
    }
}

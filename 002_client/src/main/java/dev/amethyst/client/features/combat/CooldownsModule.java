package dev.amethyst.client.features.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.font.DrawContext;
import dev.amethyst.client.font.DrawHelper;
import dev.amethyst.client.layout.Anchor;
import dev.amethyst.client.layout.HudElement;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Every item in the hotbar that is currently recharging.
 *
 * <p>Each entry is the item with a bar below it that shows the cooldown progress.
 */
public final class CooldownsModule extends HudElement {

    public static final ModuleInfo INFO = new ModuleInfo("cooldowns", "Cooldowns",
            "Hotbar items that are recharging, with time left.", Category.COMBAT, true, false);

    /**
     * Constructor.
     */
    public CooldownsModule() {
        super(INFO, Anchor.BOTTOM, 126, -40);
    }

    /**
     * An entry of the list: the item and its cooldown progress.
     *
     * @param stack    The item whose cooldown is running.
     * @param progress Cooldown progress as reported by the player's cooldown manager.
     */
    private record CooldownEntry(class_1799 stack, float progress) {
    }

    /**
     * Fetches the cooldowns that are currently running.
     *
     * @return The {@link CooldownEntry}s for every distinct item cooling down in the player's hotbar.
     *         The returned list will be empty if there is no player or world, or nothing recharging.
     */
    private List<CooldownEntry> getEntries() {
        List<CooldownEntry> entries = new ArrayList<>();
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || class_310.method_1551().field_1687 == null) {
            return entries;
        }
        // Only slots 0 to 8 are scanned.
        for (int slot = 0; slot < 9; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_7960() || !player.method_7357().method_7904(stack)) {
                continue;
            }
            // Several stacks of the same item share a cooldown: show one entry each.
            if (entries.stream().anyMatch(e -> class_1799.method_7984(e.stack, stack))) {
                continue;
            }
            entries.add(new CooldownEntry(stack, player.method_7357().method_7905(stack, 0f)));
        }
        return entries;
    }

    @Override
    public int getWidth() {
        // Each entry takes 22 px, plus 2 px of padding. An empty list still reserves one slot, so
        // 0 entries give 24 px and 3 entries give 68 px.
        return Math.max(1, getEntries().size()) * 22 + 2;
    }

    @Override
    public int getHeight() {
        return 26;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        List<CooldownEntry> entries = getEntries();
        // With nothing recharging, nothing is drawn outside preview.
        if (entries.isEmpty()) {
            if (preview) {
                // Nothing is recharging: draw an empty slot so the preview isn't blank.
                DrawHelper.fillRectFloat(context, 0, 0, getWidth(), getHeight(), 3.0f,
                        backgroundColor.getValue());
                DrawHelper.drawOutline(context, 4, 3, 16, 16, 0x66ECE8E0);
            }
            return;
        }

        if (hasBackground()) {
            DrawHelper.fillRectFloat(context, 0, 0, getWidth(), getHeight(), 3.0f,
                    backgroundColor.getValue());
        }

        // Items start 3 px in and step 22 px: a 16 px icon plus a 6 px gap, matching getWidth.
        int x = 3;
        for (CooldownEntry entry : entries) {
            context.drawItem(entry.stack.method_46651(1), x, 2);
            // Bar track, then the filled part scaled by the cooldown progress.
            int fill = Math.round(16 * entry.progress);
            context.fillRect(x, 21, x + 16, 23, 0x66000000);
            context.fillRect(x, 21, x + fill, 23, 0xFF9A5CF0);
            x += 22;
        }
    }

    /**
     * Formats a time in seconds with one decimal place.
     *
     * @param seconds Time, in seconds.
     * @return The time rendered as one decimal place, such as {@code "3.2s"}.
     */
    static String formatSeconds(float seconds) {
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }
}

/*
 * Scans the nine hotbar slots whenever it is sized or drawn. It keeps non-empty stacks that the
 * player's method_7357 tracker reports as cooling, with one entry per matching stack. Each entry
 * is drawn 22 pixels along as an item icon over a 16-pixel progress bar. getWidth calls getEntries
 * again, so the width follows the entry count. With no entries nothing is drawn, except a
 * background and slot placeholder in editor mode.
 */
package dev.amethyst.client.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Hotbar cooldown display. Shows only items that are currently on cooldown, each with a progress bar. */
public final class CooldownsHud extends HudElement2 {
    public static final ModuleInfo descriptor = new ModuleInfo(
            "cooldowns", "Cooldowns",
            "Hotbar items that are recharging, with time left.", ModuleCategory.PVP, true, false);

    public CooldownsHud() {
        super(descriptor, Anchor.BOTTOM, 126, -40);
        registerTextSettings();
    }

    private record CooldownEntry(class_1799 stack, float progress) {}

    private List<CooldownEntry> getEntries() {
        List<CooldownEntry> list = new ArrayList<>();
        class_746 player = class_310.method_1551().field_1724;
        // With no player or no world, the list comes back empty.
        if (player == null || class_310.method_1551().field_1687 == null) return list;
        for (int i = 0; i < 9; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            if (!player.method_7357().method_7904(stack)) continue;
            // A stack is skipped when class_1799.method_7984 matches it to an entry already kept,
            // so two slots holding matching items give one icon.
            if (list.stream().anyMatch(other -> class_1799.method_7984(other.stack, stack))) continue;
            list.add(new CooldownEntry(stack, player.method_7357().method_7905(stack, 0.0f)));
        }
        return list;
    }

    /**
     * Each icon takes 22 pixels, plus 2 of padding, with a floor of one slot: 0 or 1 entries give
     * 24, and 3 entries give 68.
     */
    @Override public int getWidth() { return Math.max(1, getEntries().size()) * 22 + 2; }
    @Override public int getHeight() { return 26; }

    @Override
    public void renderContent(DrawContext context, boolean editorMode) {
        List<CooldownEntry> entries = getEntries();
        if (entries.isEmpty()) {
            if (editorMode) {
                Draw.fillRounded(context, 0, 0, getWidth(), getHeight(), 3.0f, backgroundColor.intValue());
                Draw.drawSlotPlaceholder(context, 4, 3, 16, 16, 0x66ECE8E0);
            }
            return;
        }
        // When items are showing, the background depends on drawsBackground. The editor-mode empty
        // state above draws it regardless.
        if (drawsBackground()) Draw.fillRounded(context, 0, 0, getWidth(), getHeight(), 3.0f, backgroundColor.intValue());
        int x = 3;
        for (CooldownEntry entry : entries) {
            context.drawItem(entry.stack.method_46651(1), x, 2);
            float progress = entry.progress;
            // The bar fill is 16 * progress, rounded; progress 0.25 gives 4 pixels over the dark
            // track at y 21 to 23.
            int fill = Math.round(16.0f * progress);
            context.fill(x, 21, x + 16, 23, 0x66000000);
            context.fill(x, 21, x + fill, 23, 0xFF9A5CF0);
            x += 22;
        }
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the user's locale, so 3.0f gives
     * "3.0s".
     */
    static String formatSeconds(float seconds) {
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }
}

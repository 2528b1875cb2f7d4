/*
 * Lists hotbar items that are on cooldown as a row of 22 px slots. Each slot is an item icon over
 * a two-pixel bar whose width follows the cooldown progress. getCooldownEntries rebuilds the list
 * from the live player on every call. Both getWidth and render call it, so size and contents are
 * recomputed each frame rather than stored.
 */
package dev.amethyst.client.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Shows active item cooldowns from the player's hotbar, with progress bars.
 */
public final class CooldownsHud extends HudModule {
    public static final ModuleInfo INFO = new ModuleInfo("cooldowns", "Cooldowns",
        "Hotbar items that are recharging, with time left.", Category.COMBAT, true, false);

    public CooldownsHud() {
        super(INFO, Anchor.BOTTOM, 126, -40);
        registerSettings();
    }

    private record CooldownEntry(class_1799 stack, float progress) {
    }

    /**
     * Only slots 0–8 are scanned, and empty stacks are skipped. A stack is added only when no
     * earlier entry matches it under class_1799.method_7984, so two matching stacks show once. The
     * method returns an empty list while field_1724 or field_1687 is null.
     */
    private List<CooldownEntry> getCooldownEntries() {
        List<CooldownEntry> list = new ArrayList<>();
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || class_310.method_1551().field_1687 == null) {
            return list;
        }
        for (int i = 0; i < 9; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) {
                continue;
            }
            if (player.method_7357().method_7904(stack)
                    && list.stream().noneMatch(entry -> class_1799.method_7984(entry.stack, stack))) {
                float progress = player.method_7357().method_7905(stack, 0f);
                list.add(new CooldownEntry(stack, progress));
            }
        }
        return list;
    }

    @Override
    public int getWidth() {
        // One slot's width is kept even with no entries, giving 24 px. Three entries give 3 × 22 +
        // 2 = 68.
        int count = Math.max(1, getCooldownEntries().size());
        return count * 22 + 2;
    }

    @Override
    public int getHeight() {
        return 26;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        List<CooldownEntry> entries = getCooldownEntries();
        if (entries.isEmpty()) {
            // With no entries, only preview draws a background and a placeholder square, and it
            // does so regardless of shouldDrawBackground. Outside preview nothing is drawn.
            if (preview) {
                DrawUtil.fillRoundedRect(context, 0, 0, getWidth(), getHeight(), 3.0f,
                    backgroundColor.getIntValue());
                DrawUtil.fillRect(context, 4, 3, 16, 16, 0x66ECE8E0);
            }
            return;
        }
        if (shouldDrawBackground()) {
            DrawUtil.fillRoundedRect(context, 0, 0, getWidth(), getHeight(), 3.0f,
                backgroundColor.getIntValue());
        }
        int x = 3;
        for (CooldownEntry entry : entries) {
            context.drawItem(entry.stack.method_46651(1), x, 2);
            // Progress 0.25 gives a 4 px bar. The full 16 px dark track is filled first so the
            // coloured part draws over it.
            int barWidth = Math.round(16 * entry.progress);
            context.fillRect(x, 21, x + 16, 23, 0x66000000);
            context.fillRect(x, 21, x + barWidth, 23, 0xFF9A5CF0);
            x += 22;
        }
    }

    static String formatSeconds(float seconds) {
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }
}

/*
 * Builds a row of cards for hotbar items on cooldown, each an item icon with a progress bar under
 * it, drawn 22 px apart from x=3. The list is rebuilt from the player's cooldown tracker on every
 * getWidth and render call, so the panel's width always follows the number of entries.
 */
package dev.amethyst.client.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Item cooldowns panel: every hotbar item that is currently on cooldown, with
 * a bar showing its cooldown, as a row of small icon cards along the bottom
 * anchor. Reads {@link LocalPlayer#getCooldowns()}.
 */
public final class CooldownsElement extends HudElement {

    public static final ModuleInfo INFO = new ModuleInfo("cooldowns", "Cooldowns",
            "Hotbar items that are recharging, with time left.", ModuleCategory.COMBAT, true, false);

    public CooldownsElement() {
        super(INFO, Anchor.BOTTOM, 126, -40);
        addBackgroundSettings();
    }

    /**
     * The stack is kept for drawing its icon; progress is the cooldown fraction used for the bar
     * length.
     */
    private record CooldownEntry(ItemStack stack, float progress) {
    }

    private List<CooldownEntry> getCooldownItems() {
        List<CooldownEntry> entries = new ArrayList<>();
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player or no level loaded, the list is empty, which leads render to draw nothing
        // outside preview.
        if (player == null || Minecraft.getInstance().level == null) {
            return entries;
        }
        // Only slots 0 to 8 are scanned, and entries keep hotbar slot order.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !player.getCooldowns().isOnCooldown(stack)) {
                continue;
            }
            // Dedupe stacks of the same item (e.g. two of an item on cooldown)
            boolean seen = entries.stream()
                    .anyMatch(e -> ItemStack.isSameItem(e.stack, stack));
            // The first slot holding an item wins; later stacks of the same item add no second
            // card.
            if (seen) {
                continue;
            }
            // Partial tick 0 reads the cooldown fraction at the current tick, a value from 0 to 1.
            float progress = player.getCooldowns().getCooldownPercent(stack, 0.0f);
            entries.add(new CooldownEntry(stack, progress));
        }
        return entries;
    }

    @Override
    public int getWidth() {
        // Each card takes 22 px, plus 2 px of padding. At least one slot is kept, so an empty
        // panel is 24 px wide; three items give 3*22+2=68.
        return Math.max(1, getCooldownItems().size()) * 22 + 2;
    }

    @Override
    public int getHeight() {
        return 26;
    }

    @Override
    public void render(DrawContext ctx, boolean preview) {
        List<CooldownEntry> entries = getCooldownItems();

        if (entries.isEmpty()) {
            // In preview with nothing on cooldown, the background and a placeholder icon are drawn
            // whatever hasBackground says, so the element stays visible in the editor.
            if (preview) {
                DrawUtil.roundedRect(ctx, 0, 0, getWidth(), getHeight(), 3.0f, backgroundColor.getValue());
                DrawUtil.drawPlaceholder(ctx, 4, 3, 16, 16, 0x66ECE8E0);
            }
            return;
        }

        if (hasBackground()) {
            DrawUtil.roundedRect(ctx, 0, 0, getWidth(), getHeight(), 3.0f, backgroundColor.getValue());
        }

        int x = 3;
        for (CooldownEntry entry : entries) {
            // The icon is drawn from a single-item copy, so the inventory stack itself is not
            // altered.
            ctx.drawItem(entry.stack.copyWithCount(1), x, 2);

            // Cooldown bar under the item icon
            int barWidth = Math.round(16.0f * entry.progress);
            // A 2 px track at y 21–23 sits below the 16 px icon at y 2, and the coloured fill is
            // drawn over it. A progress of 0.25 gives round(4.0)=4 px.
            ctx.fill(x, 21, x + 16, 23, 0x66000000);
            ctx.fill(x, 21, x + barWidth, 23, 0xFF9A5CF0);

            // Steps 22 px per card: the 16 px icon plus a 6 px gap.
            x += 22;
        }
    }

    /** Seconds readout with one decimal, e.g. {@code 1.5s}. */
    static String formatSeconds(float seconds) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale, so 2.0f
        // becomes "2.0s".
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }
}

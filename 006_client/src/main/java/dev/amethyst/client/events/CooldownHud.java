/*
 * Shows the hotbar items that are on cooldown as a row of item icons, each above a thin bar that
 * shrinks with the time remaining. collectCooldowns scans the nine hotbar slots and skips empty
 * stacks, stacks not on cooldown and items already listed. Both getWidth and render call it, so
 * the element's width tracks the current number of entries frame by frame.
 */
package dev.amethyst.client.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.hud.HudAnchor;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.font.RenderUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public final class CooldownHud extends HudElement {

    public static final FeatureInfo DESCRIPTOR = new FeatureInfo(
            "cooldowns", "Cooldowns",
            "Hotbar items that are recharging, with time left.",
            Category.PVP, true, false);

    public CooldownHud() {
        // Anchored at the bottom of the screen with offset (126, -40).
        super(DESCRIPTOR, HudAnchor.BOTTOM, 126, -40);
        addSettings();
    }

    private record CooldownEntry(ItemStack stack, float progress) {}

    private List<CooldownEntry> collectCooldowns() {
        List<CooldownEntry> entries = new ArrayList<>();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || Minecraft.getInstance().level == null) return entries;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !player.getCooldowns().isOnCooldown(stack)) continue;
            // isSameItem compares only the item. Two stacks of one item in different slots
            // therefore give a single entry, taken from the lower slot.
            if (entries.stream().anyMatch(entry -> ItemStack.isSameItem(entry.stack, stack))) continue;
            // The partial tick is fixed at 0. The stored fraction, from 0 to 1, sets the bar
            // length in render.
            entries.add(new CooldownEntry(stack, player.getCooldowns().getCooldownPercent(stack, 0.0f)));
        }
        return entries;
    }

    @Override
    public int getWidth() {
        // Each entry takes 22 pixels, plus 2 of padding. The count is floored at 1, so an empty
        // list still gives 24 for preview, and three entries give 68.
        return Math.max(1, collectCooldowns().size()) * 22 + 2;
    }

    @Override
    public int getHeight() { return 26; }

    @Override
    public void render(GuiDrawer drawer, boolean preview) {
        List<CooldownEntry> entries = collectCooldowns();
        // With nothing on cooldown, only preview draws anything: a background and a placeholder
        // square where an icon would be.
        if (entries.isEmpty()) {
            if (preview) {
                RenderUtil.fillRoundedRect(drawer, 0, 0, getWidth(), getHeight(), 3, backgroundColour.get());
                RenderUtil.drawPlaceholder(drawer, 4, 3, 16, 16, 0x66ECE8E0);
            }
            return;
        }
        if (isBackgroundShown()) RenderUtil.fillRoundedRect(drawer, 0, 0, getWidth(), getHeight(), 3, backgroundColour.get());

        int x = 3;
        for (CooldownEntry entry : entries) {
            drawer.drawItem(entry.stack.copyWithCount(1), x, 2);
            // The progress scales the 16-pixel bar. For example, 0.25 gives 4 filled pixels over
            // the dark track.
            int width = Math.round(16f * entry.progress);
            drawer.fillRect(x, 21, x + 16, 23, 0x66000000);
            drawer.fillRect(x, 21, x + width, 23, 0xFF9A5CF0);
            // Each step is a 16-pixel icon plus a 6-pixel gap, which matches the 22 per entry used
            // in getWidth.
            x += 22;
        }
    }

    static String formatSeconds(float seconds) {
        // Locale.ROOT always gives a dot as the decimal separator. One decimal is kept, so 3.14f
        // becomes "3.1s".
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }
}

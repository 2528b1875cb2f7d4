package dev.amethyst.client.combat;

import java.util.function.Predicate;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.ModuleInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Base for HUD panels showing an item count: an item icon plus how many of it
 * the player carries. Subclasses supply only the item predicate, so the
 * counting/styling/hide-when-empty logic lives here once.
 */
public abstract class ItemCountElement extends HudElement {

    private final String label;

    private int lastCount;

    protected ItemCountElement(ModuleInfo info, Anchor anchor, int defaultX, int defaultY, String label) {
        super(info, anchor, defaultX, defaultY);
        addTextSettings();
        this.label = label;
    }

    /** Whether a stack counts towards this readout. */
    protected abstract boolean matches(ItemStack stack);

    @Override
    public int getWidth() {
        // Sized from the sample "64 <label>", widened only when the live count needs more room, so
        // the width does not change as a one- or two-digit count changes.
        return 22 + Math.max(Minecraft.getInstance().font.width("64 " + label),
                Minecraft.getInstance().font.width(lastCount + " " + label)) + 4;
    }

    @Override
    public int getHeight() {
        return 20;
    }

    @Override
    public void render(DrawContext ctx, boolean preview) {
        LocalPlayer player = Minecraft.getInstance().player;
        int count = 0;
        ItemStack shown = ItemStack.EMPTY;
        if (player != null && Minecraft.getInstance().level != null) {
            Inventory inventory = player.getInventory();
            // Every container slot is scanned, not only the hotbar.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty() && matches(stack)) {
                    // Counts are summed over all matching stacks; 64 + 12 gives 76.
                    count += stack.getCount();
                    if (shown.isEmpty()) {
                        // The first matching stack found becomes the icon.
                        shown = stack;
                    }
                }
            }
        }

        lastCount = count;

        // Nothing to show in the gameplay HUD; in preview still draw the
        // card so the element stays visible in the menu.
        if (count == 0 && !preview) {
            return;
        }

        if (hasBackground()) {
            DrawUtil.roundedRect(ctx, 0, 0, getWidth(), getHeight(), 3.0f, backgroundColor.getValue());
        }
        // The real item icon when one was found, otherwise a placeholder.
        if (!shown.isEmpty()) {
            ctx.drawItem(shown.copyWithCount(1), 2, 2);
        } else {
            // Reached only in preview with no matching item, since a zero count returns early in
            // game.
            DrawUtil.drawPlaceholder(ctx, 2, 2, 16, 16, 0x66ECE8E0);
        }

        ctx.drawText(count + " " + label, 22, 6, textColor.getValue(),
                textShadow.getValue());
    }

    /** Predicate matching one exact item type, for the typed readouts. */
    static Predicate<ItemStack> matchingItem(Item item) {
        // Matches on item type alone; the count and other data on the stack are not compared.
        return stack -> stack.is(item);
    }
}

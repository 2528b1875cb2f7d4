/*
 * Serves as the base for HUD elements that total every matching stack in the player's inventory
 * and show the first match's icon beside "count label". Subclasses supply only matches(). Each
 * frame, render rescans every slot the inventory reports. Outside preview, nothing is drawn when
 * the total is zero.
 */
package dev.amethyst.client.events;

import java.util.function.Predicate;

import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.hud.HudAnchor;
import dev.amethyst.client.hud.HudElement;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.font.RenderUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class ItemCounterHud extends HudElement {

    private final String label;

    protected ItemCounterHud(FeatureInfo info, HudAnchor anchor, int x, int y, String label) {
        super(info, anchor, x, y);
        loadSettings();
        this.label = label;
    }

    protected abstract boolean matches(ItemStack stack);

    @Override
    public int getWidth() {
        // The width is 22 for the icon column, plus the text width of a fixed sample "64 " and the
        // label, plus 4 of padding. Because of the fixed sample, the element does not resize as
        // the count changes.
        return 22 + Minecraft.getInstance().font.width("64 " + label) + 4;
    }

    @Override
    public int getHeight() { return 20; }

    @Override
    public void render(GuiDrawer drawer, boolean preview) {
        LocalPlayer player = Minecraft.getInstance().player;
        int count = 0;
        ItemStack firstMatch = ItemStack.EMPTY;
        if (player != null && Minecraft.getInstance().level != null) {
            Inventory inventory = player.getInventory();
            // The count sums stack sizes, not slots. For example, two stacks of 3 and 5 give 8.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty() && matches(stack)) {
                    count += stack.getCount();
                    // The icon comes from the first matching slot in slot order.
                    if (firstMatch.isEmpty()) firstMatch = stack;
                }
            }
        }
        // In preview, a zero count still draws, with a placeholder in place of the icon.
        if (count == 0 && !preview) return;

        if (isBackgroundShown()) RenderUtil.fillRoundedRect(drawer, 0, 0, getWidth(), getHeight(), 3, backgroundColour.get());
        if (!firstMatch.isEmpty()) {
            drawer.drawItem(firstMatch.copyWithCount(1), 2, 2);
        } else {
            RenderUtil.drawPlaceholder(drawer, 2, 2, 16, 16, 0x66ECE8E0);
        }
        // The text starts at x 22, to the right of the 16-pixel icon drawn at x 2.
        drawer.drawText(count + " " + label, 22, 6, textColour.get(), isTextShadowed());
    }

    /** Predicate matching stacks of the given item. */
    static Predicate<ItemStack> matcherFor(Item item) {
        // Builds a predicate that tests a stack with stack.is against the given item.
        return stack -> stack.is(item);
    }
}

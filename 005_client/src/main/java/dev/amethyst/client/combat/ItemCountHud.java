package dev.amethyst.client.combat;

import java.util.function.Predicate;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Common shape of the item-count readouts: totals every matching item in the
 * player's inventory and shows the first matching stack.
 */
public abstract class ItemCountHud extends HudModule {
    private final String suffix;
    private int lastTotal;

    protected ItemCountHud(ModuleInfo info, Anchor anchor, int x, int y, String suffix) {
        super(info, anchor, x, y);
        registerBracketSettings();
        this.suffix = suffix;
    }

    /** Whether a stack in the player's inventory counts. */
    protected abstract boolean matchesStack(class_1799 stack);

    @Override
    public int getWidth() {
        // Width comes from the fixed sample "64 " plus the suffix, widened only when the last drawn
        // total needs more room. 22 px is the icon column and 4 px is padding.
        String sample = 64 + " " + suffix;
        String live = lastTotal + " " + suffix;
        int textWidth = Math.max(class_310.method_1551().field_1772.method_1727(sample),
            class_310.method_1551().field_1772.method_1727(live));
        return 22 + textWidth + 4;
    }

    @Override
    public int getHeight() {
        return 20;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        class_746 player = class_310.method_1551().field_1724;
        int total = 0;
        class_1799 firstStack = class_1799.field_8037;
        if (player != null && class_310.method_1551().field_1687 != null) {
            class_1661 inv = player.method_31548();
            // Every inventory slot is scanned, not only the hotbar.
            for (int i = 0; i < inv.method_5439(); i++) {
                class_1799 stack = inv.method_5438(i);
                if (!stack.method_7960() && matchesStack(stack)) {
                    // Counts add up across all matching stacks, so stacks of 64 and 32 show 96.
                    total += stack.method_7947();
                    // The icon is the first matching stack in slot order.
                    if (firstStack.method_7960()) {
                        firstStack = stack;
                    }
                }
            }
        }
        lastTotal = total;
        // With no matching items the element is hidden, except in preview.
        if (total == 0 && !preview) {
            return;
        }
        if (shouldDrawBackground()) {
            DrawUtil.fillRoundedRect(context, 0, 0, getWidth(), getHeight(), 3.0f,
                backgroundColor.getIntValue());
        }
        if (!firstStack.method_7960()) {
            context.drawItem(firstStack.method_46651(1), 2, 2);
        } else {
            // A grey square stands in for the icon when there is no matching stack, which only
            // happens in preview.
            DrawUtil.fillRect(context, 2, 2, 16, 16, 0x66ECE8E0);
        }
        context.drawText(total + " " + suffix, 22, 6, textColor.getIntValue(), shadowSetting.getValue());
    }

    /** Predicate matching an exact item type. */
    static Predicate<class_1799> itemPredicate(class_1792 item) {
        return stack -> stack.method_31574(item);
    }
}

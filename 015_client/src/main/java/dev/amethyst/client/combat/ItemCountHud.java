package dev.amethyst.client.combat;

import java.util.function.Predicate;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

// Sums all inventory slots holding a matching item and shows the total count next to the first match's icon.

/** Counts matching items across the inventory and shows an icon with the count. Subclasses define which items. */
public abstract class ItemCountHud extends HudElement2 {
    private final String label;
    private int lastCount;

    protected ItemCountHud(ModuleInfo descriptor, Anchor anchor, int offsetX, int offsetY, String label) {
        super(descriptor, anchor, offsetX, offsetY);
        // The text settings come from registerBracketSettings here, not from registerTextSettings.
        registerBracketSettings();
        this.label = label;
    }

    protected abstract boolean matchesItem(class_1799 stack);

    @Override public int getWidth() {
        class_310 client = class_310.method_1551();
        // The width is sized for "64 " plus the label, so it does not change as a one- or two-digit
        // count changes; a longer count last drawn widens it.
        return 22 + Math.max(client.field_1772.method_1727("64 " + label),
                client.field_1772.method_1727(lastCount + " " + label)) + 4;
    }
    @Override public int getHeight() { return 20; }

    @Override
    public void renderContent(DrawContext context, boolean editorMode) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        int count = 0;
        // The search starts from the empty stack, so the first matching slot supplies the icon.
        class_1799 firstMatch = class_1799.field_8037;
        if (player != null && client.field_1687 != null) {
            class_1661 inventory = player.method_31548();
            // Every slot that method_5439 reports is summed, not only the hotbar.
            for (int i = 0; i < inventory.method_5439(); i++) {
                class_1799 stack = inventory.method_5438(i);
                if (stack.method_7960()) continue;
                if (matchesItem(stack)) {
                    count += stack.method_7947();
                    if (firstMatch.method_7960()) firstMatch = stack;
                }
            }
        }
        // A zero count hides the element outside the editor. In the editor it shows "0 " plus the
        // label with a placeholder icon.
        lastCount = count;
        if (count == 0 && !editorMode) return;
        if (drawsBackground()) Draw.fillRounded(context, 0, 0, getWidth(), getHeight(), 3.0f, backgroundColor.intValue());
        if (!firstMatch.method_7960()) {
            context.drawItem(firstMatch.method_46651(1), 2, 2);
        }
        else {
            Draw.drawSlotPlaceholder(context, 2, 2, 16, 16, 0x66ECE8E0);
        }
        context.drawString(count + " " + label, 22, 6, textColor.intValue(), hasShadow());
    }

    static Predicate<class_1799> isItem(class_1792 item) {
        // This is a helper so subclasses can build matchesItem from a single item.
        return stack -> stack.method_31574(item);
    }
}

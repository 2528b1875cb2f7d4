package dev.amethyst.client.features.combat;

import java.util.function.Predicate;

import dev.amethyst.client.font.DrawContext;
import dev.amethyst.client.font.DrawHelper;
import dev.amethyst.client.layout.Anchor;
import dev.amethyst.client.layout.HudElement;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Base class for HUD modules that count the items in the player's inventory matching {@link #matches}, drawn as the
 * first matching item next to the count and a label.
 */
public abstract class ItemCountModule extends HudElement {

    /**
     * Noun drawn next to the count (e.g. {@code "pots"}).
     */
    private final String label;

    /**
     * Constructor.
     *
     * @param info     Module metadata.
     * @param anchor   The screen anchor for the position of the module.
     * @param offsetX  Horizontal offset from the anchor.
     * @param offsetY  Vertical offset from the anchor.
     * @param label    The noun drawn next to the count.
     */
    protected ItemCountModule(ModuleInfo info, Anchor anchor, int offsetX, int offsetY,
            String label) {
        super(info, anchor, offsetX, offsetY);
        this.label = label;
    }

    /**
     * Does this stack count towards the tally?
     *
     * @param stack The stack to test.
     * @return True if the stack should count towards the tally.
     */
    protected abstract boolean matches(class_1799 stack);

    /**
     * HUD element dimension.
     */
    @Override
    public int getWidth() {
        // Measured with "64 " instead of the real count, so the width stays fixed while the count
        // changes. It adds 22 px for the icon column and 4 px of padding.
        return 22 + class_310.method_1551().field_1772.method_1727("64 " + label) + 4;
    }

    /**
     * HUD element dimension.
     */
    @Override
    public int getHeight() {
        return 20;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        class_746 player = class_310.method_1551().field_1724;
        int count = 0;
        class_1799 first = class_1799.field_8037;
        if (player != null && class_310.method_1551().field_1687 != null) {
            class_1661 inventory = player.method_31548();
            // Every slot the inventory reports is scanned, and the sizes of all matching stacks
            // are summed.
            for (int i = 0; i < inventory.method_5439(); i++) {
                class_1799 stack = inventory.method_5438(i);
                if (!stack.method_7960() && matches(stack)) {
                    count += stack.method_7947();
                    if (first.method_7960()) {
                        // The first match in slot order supplies the icon.
                        first = stack;
                    }
                }
            }
        }

        // Outside the preview, nothing is drawn when no such items are carried.
        if (count == 0 && !preview) {
            return;
        }

        if (hasBackground()) {
            DrawHelper.fillRectFloat(context, 0, 0, getWidth(), getHeight(), 3.0f,
                    backgroundColor.getValue());
        }

        // first can only be empty here in preview, since a zero count has already returned outside
        // it.
        if (!first.method_7960()) {
            context.drawItem(first.method_46651(1), 2, 2);
        } else {
            // No matching item to show: draw an empty slot.
            DrawHelper.drawOutline(context, 2, 2, 16, 16, 0x66ECE8E0);
        }
        context.drawText(count + " " + label, 22, 6,
                textColor.getValue(),
                textShadow.getValue());
    }

    /**
     * A predicate matching stacks of exactly the given item.
     *
     * @param item The item to test stacks against.
     * @return A predicate matching exactly {@code item}.
     */
    static Predicate<class_1799> itemPredicate(class_1792 item) {
        return stack -> stack.method_31574(item);
    }
}

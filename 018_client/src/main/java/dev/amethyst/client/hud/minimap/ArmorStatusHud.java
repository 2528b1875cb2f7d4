/*
 * Shows the local player's four armour pieces and main-hand item as a row or column of item icons,
 * each followed by optional durability text. `collectStacks` supplies the items. `render` records
 * the preview flag in a field, so `getWidth` and `getHeight`, which receive no flag, size the box
 * from the same item count that was last drawn. The two choice settings set the direction of the
 * row or column and the spacing between slots.
 */
package dev.amethyst.client.hud.minimap;

import java.util.ArrayList;
import java.util.List;

import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArmorStatusHud extends HudElement {
    public static final ModuleInfo INFO = new ModuleInfo("armor_status", "Armor status", "Armour and held item with durability.", ModuleCategory.HUD, false, false);

    /**
     * Checked in this order, so it is also the drawing order: helmet first, main hand last.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND};

    private final ChoiceSetting layoutSetting = addSetting(new ChoiceSetting("layout", "Layout", "Vertical", "Vertical", "Horizontal"));
    private final ChoiceSetting valueSetting = addSetting(new ChoiceSetting("value", "Durability", "Left", "Left", "Percent", "Hidden"));

    public ArmorStatusHud() {
        super(INFO, Anchor.BOTTOM_RIGHT, -4, -4);
        hideBracketOption();
    }

    /**
     * Set on each `render`. It starts false, so any size query made before the first render uses
     * the real worn items only.
     */
    private boolean preview;

    private List<ItemStack> getStacks() {
        return collectStacks(false);
    }

    /**
     * Returns the worn, non-empty stacks in `ARMOR_SLOTS` order. With no player or no level it
     * returns an empty list. In preview mode, when every checked slot is empty, it returns a full
     * diamond set plus a sword instead. So a preview list is empty only when there is no player or
     * no level.
     */
    private List<ItemStack> collectStacks(boolean preview) {
        List<ItemStack> stacks = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return stacks;
        }
        // Sample gear so the element can be placed while nothing is worn
        if (preview && hasNoEquipment(player)) {
            stacks.add(new ItemStack(Items.DIAMOND_HELMET));
            stacks.add(new ItemStack(Items.DIAMOND_CHESTPLATE));
            stacks.add(new ItemStack(Items.DIAMOND_LEGGINGS));
            stacks.add(new ItemStack(Items.DIAMOND_BOOTS));
            stacks.add(new ItemStack(Items.DIAMOND_SWORD));
            return stacks;
        }
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /**
     * Also checks the main hand, so holding any item while wearing no armour turns the sample set
     * off.
     */
    private static boolean hasNoEquipment(Player player) {
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (!player.getItemBySlot(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string for items that cannot be damaged, and also when durability is
     * hidden. For example, a max of 363 and damage of 100 give 263 remaining: "263", or as a
     * percentage 100·263/363 ≈ 72.45, which rounds to "72%".
     */
    private String getDurabilityText(ItemStack stack) {
        if (!stack.isDamageableItem() || valueSetting.isSelected("Hidden")) {
            return "";
        }
        int remaining = stack.getMaxDamage() - stack.getDamageValue();
        return valueSetting.isSelected("Percent") ? Math.round(100.0F * remaining / stack.getMaxDamage()) + "%" : String.valueOf(remaining);
    }

    private int getSlotSpacing() {
        // Space reserved for durability text: the width of a four-digit sample plus 4 pixels, or
        // nothing when durability is hidden.
        return valueSetting.isSelected("Hidden") ? 0 : Minecraft.getInstance().font.width("2031") + 4;
    }

    private int getSlotCount() {
        int count = collectStacks(preview).size();
        // Never returns less than 1, so an element with nothing to show still has a non-zero size.
        return count == 0 && preview ? 5 : Math.max(1, count);
    }

    @Override
    public int getWidth() {
        int count = getSlotCount();
        // Vertical: one column, 24 pixels of icon area plus the text spacing. Horizontal: each
        // slot takes 20 pixels plus spacing, with 4 pixels of padding. For example, three items
        // with durability hidden give 3·20+4 = 64.
        return layoutSetting.isSelected("Vertical") ? 24 + getSlotSpacing() : count * (20 + getSlotSpacing()) + 4;
    }

    @Override
    public int getHeight() {
        int count = getSlotCount();
        // Each vertical slot is 18 pixels tall plus 4 of padding, so five items give 94. A
        // horizontal row is a fixed 22.
        return layoutSetting.isSelected("Vertical") ? count * 18 + 4 : 22;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        this.preview = preview;
        List<ItemStack> stacks = collectStacks(preview);
        // Outside preview, nothing at all is drawn, not even the background, when no item is
        // found.
        if (stacks.isEmpty() && !preview) {
            return;
        }
        if (hasBackground()) {
            DrawUtil.roundedRect(context, 0, 0, getWidth(), getHeight(), 3.0F, backgroundColor.getValue());
        }
        int x = 3;
        int y = 3;
        // Reached only in preview with no player or level: five translucent 16×16 squares mark
        // where the slots would be.
        if (stacks.isEmpty()) {
            for (int index = 0; index < 5; index++) {
                DrawUtil.fillRect(context, x, y, 16, 16, 0x66ECE8E0);
                if (layoutSetting.isSelected("Vertical")) {
                    y += 18;
                } else {
                    x += 20 + getSlotSpacing();
                }
            }
            return;
        }
        for (ItemStack stack : stacks) {
            context.drawItem(stack, x, y);
            String text = getDurabilityText(stack);
            if (!text.isEmpty()) {
                int remaining = stack.getMaxDamage() - stack.getDamageValue();
                // Integer thresholds on the max: with a max of 100, 19 remaining takes the first
                // fixed colour, 49 takes the second, and 50 or more uses the configured text
                // colour.
                int color = remaining < stack.getMaxDamage() / 5 ? 0xFFEC5A52 : remaining < stack.getMaxDamage() / 2 ? 0xFFE3A24A : textColor.getValue();
                // The text sits 19 pixels right of the icon, 4 pixels down.
                context.drawString(text, x + 19, y + 4, color, textShadow.getValue());
            }
            if (layoutSetting.isSelected("Vertical")) {
                y += 18;
            } else {
                x += 20 + getSlotSpacing();
            }
        }
    }
}

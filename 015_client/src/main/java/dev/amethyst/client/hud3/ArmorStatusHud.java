/*
 * Shows the player's worn armour, and in the column layout the held item too, each with its
 * remaining durability as a count or a percentage. Each render rebuilds the item list through
 * refreshItems, and getWidth, getHeight and slotCount size the element from that list, so their
 * results follow the most recent render. While editing with nothing equipped, a fixed set of
 * sample items stands in. The horizontal layout draws hotbar cells cut from the hotbar texture,
 * and computeBounds pins that row beside the hotbar, 29 pixels further out when the offhand slot
 * on that side holds an item.
 */
package dev.amethyst.client.hud3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

/**
 * The player's equipped armour, helmet to boots, plus the held item, each with
 * durability. The vertical layout stacks them in a column; the horizontal
 * layout shows the armour as a row beside the hotbar, moved clear of the
 * offhand slot when that slot holds an item.
 */
public final class ArmorStatusHud extends HudElement2 {

    public static final ModuleInfo INFO =
            new ModuleInfo("armor_status", "Armor status",
                    "Armour and held item with durability, as a list or as a row next to the hotbar.",
                    ModuleCategory.HUD, false, false);

    /**
     * The order here is the column's top-to-bottom order; ARMOR_SLOTS is this list without its
     * last entry.
     */
    private static final class_1304[] SLOTS_WITH_HELD_ITEM = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
            class_1304.field_6166, class_1304.field_6173 };
    private static final class_1304[] ARMOR_SLOTS = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
            class_1304.field_6166 };

    private static final String HOTBAR_TEXTURE = "minecraft:textures/gui/sprites/hud/hotbar.png";
    private static final int MAX_SLOTS = 6;

    private final ChoiceSetting layout = addSetting(
            new ChoiceSetting("layout", "Layout", "Vertical", "Vertical", "Horizontal"));
    private final ChoiceSetting value = addSetting(
            new ChoiceSetting("value", "Durability", "Left", "Left", "Percent", "Hidden"));
    private final ChoiceSetting side = (ChoiceSetting) addSetting(
            new ChoiceSetting("side", "Side of the hotbar", "Left", "Left", "Right"))
            .visibleIf((BooleanSupplier) () -> layout.matches("Horizontal"));

    /**
     * Refilled on every render by refreshItems and holds only non-empty stacks, so its size is the
     * number of filled slots.
     */
    private final List<class_1799> items = new ArrayList<>();
    /**
     * Built on first need and then reused; the row takes its first four entries and the column all
     * five.
     */
    private List<class_1799> placeholderItems;
    /**
     * Set from the editing flag at the start of each render so that slotCount, used for sizing,
     * knows whether the sample count applies.
     */
    private boolean showPlaceholder;

    public ArmorStatusHud() {
        super(INFO, Anchor.BOTTOM_RIGHT, -4, -4);
        registerBracketSettings();
    }

    private boolean isHorizontal() {
        return layout.matches("Horizontal");
    }

    private void refreshItems(boolean showPlaceholder) {
        items.clear();
        class_310 minecraft = class_310.method_1551();
        class_1657 player = minecraft.field_1724;
        // With no player or world the list stays empty, and no placeholders are added either.
        if (player == null || minecraft.field_1687 == null) return;
        // The row shows armour only; the column adds the held item.
        for (class_1304 slot : isHorizontal() ? ARMOR_SLOTS : SLOTS_WITH_HELD_ITEM) {
            class_1799 stack = player.method_6118(slot);
            if (!stack.method_7960()) items.add(stack);
        }
        if (showPlaceholder && items.isEmpty()) {
            if (placeholderItems == null) placeholderItems = List.of(
                    new class_1799(class_1802.field_8805), new class_1799(class_1802.field_8058),
                    new class_1799(class_1802.field_8348), new class_1799(class_1802.field_8285),
                    new class_1799(class_1802.field_8802));
            items.addAll(isHorizontal() ? placeholderItems.subList(0, 4) : placeholderItems);
        }
    }

    /** {@code ""} when the value is hidden or the item has no durability. */
    private String durabilityText(class_1799 stack) {
        if (!stack.method_7963() || value.matches("Hidden")) return "";
        // Remaining uses are max damage minus current damage: for max 363 and damage 300, left is
        // 63, shown as 63, or with Percent as round(100 × 63 / 363) = 17%.
        int left = stack.method_7936() - stack.method_7919();
        return value.matches("Percent") ? Math.round(100.0F * left / stack.method_7936()) + "%" : String.valueOf(left);
    }

    /** Red below a fifth left, orange below half, else the text colour. */
    private int durabilityColor(class_1799 stack) {
        int left = stack.method_7936() - stack.method_7919();
        // Thresholds use integer division: with max 363 a fifth is 72 and a half is 181, so 63
        // left is red and 150 left is orange.
        return left < stack.method_7936() / 5 ? 0xFFEC5A52
                : left < stack.method_7936() / 2 ? 0xFFE3A24A : textColor.getValue();
    }

    private int labelHeight() {
        // Reserves room for a four-character label plus 4 pixels beside the icon; 0 when
        // durability is hidden, so the column shrinks to the icon width.
        return value.matches("Hidden") ? 0 : class_310.method_1551().field_1772.method_1727("2031") + 4;
    }

    /** Slots to lay out: the placeholder count while editing with nothing equipped, else at least one. */
    private int slotCount() {
        int filled = items.size();
        if (filled == 0 && showPlaceholder) return isHorizontal() ? 4 : 5;
        // Never 0, so an element with nothing equipped is still sized for one slot.
        return Math.max(1, filled);
    }

    @Override
    public int[] computeBounds(int screenWidth, int screenHeight, int elementWidth, int elementHeight) {
        // The column layout supplies no bounds of its own; only the row is placed against the
        // hotbar.
        if (!isHorizontal()) return null;
        class_1657 player = class_310.method_1551().field_1724;
        boolean offhandTaken = player != null && !player.method_6079().method_7960();
        // The offhand slot sits left of the hotbar for right-handed players.
        boolean handsPick = player == null || player.method_6068() == class_1306.field_6183;
        // The hotbar is 182 pixels wide and centred, so its left edge is half the screen width
        // minus 91: 336 on an 854-wide screen.
        int hotbarLeft = screenWidth / 2 - 91;
        if (side.matches("Left")) {
            int used = offhandTaken && handsPick ? 29 : 0;
            // Keeps a 6-pixel gap, plus 29 for an occupied offhand slot on this side: with a left
            // edge of 336 and a four-slot row 82 wide, x = 336 − 6 − 29 − 82 = 219. The row sits
            // flush with the screen bottom.
            return new int[] { hotbarLeft - 6 - used - elementWidth, screenHeight - elementHeight };
        }
        int used = offhandTaken && !handsPick ? 29 : 0;
        // Mirror of the left case: starts 6 pixels past the hotbar's right edge at half the width
        // plus 91, plus 29 when the offhand slot is on the right and occupied.
        return new int[] { screenWidth / 2 + 91 + 6 + used, screenHeight - elementHeight };
    }

    @Override
    public int getWidth() {
        int count = slotCount();
        // Row: a 1-pixel edge on each side plus 20 per cell, matching renderHorizontal, so 4 cells
        // give 82. Column: 24 for the icon plus the label width.
        return isHorizontal() ? 2 + 20 * count : 24 + labelHeight();
    }

    @Override
    public int getHeight() {
        int count = slotCount();
        // Row: the 22-pixel hotbar plus a 10-pixel strip above it for labels. Column: 18 per item
        // plus 4 of padding, so five items give 94.
        return isHorizontal() ? 22 + (value.matches("Hidden") ? 0 : 10) : count * 18 + 4;
    }

    @Override
    public void renderContent(DrawContext context, boolean editing) {
        // Must come before refreshItems and any sizing during this render.
        showPlaceholder = editing;
        refreshItems(editing);
        // Outside edit mode an element with nothing equipped draws nothing.
        if (items.isEmpty() && !editing) return;
        if (isHorizontal()) {
            renderHorizontal(context);
            return;
        }
        if (drawsBackground()) Draw.roundedRect(context, 0, 0, getWidth(), getHeight(), 3.0F, backgroundColor.getValue());

        int iconX = 3;
        int y = 3;
        // Only reached while editing with no player or world, since refreshItems otherwise adds
        // placeholders; five grey squares mark the column's rows.
        if (items.isEmpty()) {
            for (int row = 0; row < 5; row++) {
                Draw.rect(context, iconX, y, 16, 16, 0x66ECE8E0);
                y += 18;
            }
            return;
        }
        for (class_1799 stack : items) {
            context.drawItem(stack, iconX, y);
            String damage = durabilityText(stack);
            if (!damage.isEmpty()) {
                // The label sits just right of the 16-pixel icon, 4 pixels down to line up with
                // its middle.
                context.drawString(damage, iconX + 19, y + 4, durabilityColor(stack), hasShadow());
            }
            y += 18;
        }
    }

    /** A row of hotbar cells with an item in each and its durability above. */
    private void renderHorizontal(DrawContext context) {
        int count = slotCount();
        int rowTop = getHeight() - 22;
        // Width of the hotbar texture in pixels; the u coordinates below are measured against it.
        int atlas = 182;
        // Left edge, one cell per slot, right edge, all cut from the hotbar texture.
        context.drawTexture(HOTBAR_TEXTURE, 0, rowTop, 1, 22, 0.0F, 0.0F, 1, 22, atlas, 22);
        for (int cell = 0; cell < count; cell++) {
            // The texture has nine cells, so the tenth cell and every later one reuse the ninth
            // cell's image.
            int nineSlice = Math.min(cell, 8);
            context.drawTexture(HOTBAR_TEXTURE, 1 + 20 * cell, rowTop, 20, 22,
                    1 + 20 * nineSlice, 0.0F, 20, 22, atlas, 22);
        }
        // The closing edge comes from the texture's last pixel column, u = 181.
        context.drawTexture(HOTBAR_TEXTURE, 1 + 20 * count, rowTop, 1, 22,
                atlas - 1.0F, 0.0F, 1, 22, atlas, 22);

        for (int slot = 0; slot < items.size() && slot < count; slot++) {
            class_1799 stack = items.get(slot);
            int slotLeft = 1 + 20 * slot;
            context.drawItem(stack, slotLeft + 2, rowTop + 3);
            String damage = durabilityText(stack);
            if (!damage.isEmpty()) {
                // Centres the label over the 20-pixel cell and places it 9 pixels above the row,
                // in the strip that getHeight reserves.
                context.drawString(damage, slotLeft + 10 - context.textWidth(damage) / 2, rowTop - 9,
                        durabilityColor(stack), true);
            }
        }
    }
}

/*
 * Draws a box of item stacks read from the player through the five ARMOR_SLOTS, each icon followed
 * by a durability label coloured by how much is left. collectStacks is the one source of the list
 * for both sizing and drawing. render saves its preview flag in emptyPreview, so getWidth and
 * getHeight, which take no flag, size the box for the same list render draws. Before the first
 * render, emptyPreview is false and sizing uses the real stacks.
 */
package dev.amethyst.client.hud.elements;

import dev.amethyst.client.config.ChoiceSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

/** Shows the equipped armour and the held item, with durability numbers. Setting the durability
 *  to "Hidden" shrinks the element to just the icons. */
public final class ArmorStatus extends HudModule {

    public static final ModuleInfo INFO = new ModuleInfo("armor_status", "Armor status",
            "Armour and held item with durability.", Category.HUD, false, false);

    /**
     * Vertical puts the slots in rows 18 px apart; Horizontal puts them side by side, each 20 px
     * plus the durability column.
     */
    private final ChoiceSetting layout = addSetting(new ChoiceSetting("layout", "Layout", "Vertical",
            "Vertical", "Horizontal"));

    private final ChoiceSetting durabilityMode = addSetting(new ChoiceSetting("value",
            "Durability", "Left", "Left", "Percent", "Hidden"));

    /**
     * The preview flag from the last render call, read by getSlotCount so the size matches what
     * was drawn.
     */
    private boolean emptyPreview;

    /**
     * Order here is draw order, and the length (5) also sets how many grey squares the empty
     * preview draws.
     */
    private static final class_1304[] ARMOR_SLOTS = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166,
            class_1304.field_6173
    };

    public ArmorStatus() {
        super(INFO, Anchor.BOTTOM_RIGHT, -4, -4);
        registerBracketSettings();
    }

    private List<class_1799> getEquippedStacks() {
        return collectStacks(false);
    }

    /**
     * Returns an empty list while there is no player or client.field_1687 is null. Otherwise it
     * holds zero to five stacks: only slots whose stack has method_7960 false, or five fixed
     * sample stacks when emptyFallback is set and every slot is empty.
     */
    private List<class_1799> collectStacks(boolean emptyFallback) {
        List<class_1799> v = new ArrayList<>();
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        if (player == null || client.field_1687 == null) return v;
        if (emptyFallback && isArmorEmpty(player)) {
            v.add(new class_1799(class_1802.field_8805));
            v.add(new class_1799(class_1802.field_8058));
            v.add(new class_1799(class_1802.field_8348));
            v.add(new class_1799(class_1802.field_8285));
            v.add(new class_1799(class_1802.field_8802));
            return v;
        }
        for (class_1304 s : ARMOR_SLOTS) {
            class_1799 st = player.method_6118(s);
            if (!st.method_7960()) v.add(st);
        }
        return v;
    }

    private static boolean isArmorEmpty(class_1657 player) {
        for (class_1304 s : ARMOR_SLOTS) {
            if (!player.method_6118(s).method_7960()) return false;
        }
        return true;
    }

    /**
     * Example: method_7936 250 and method_7919 50 give 200 left, shown as "200", or as round(100 *
     * 200 / 250) = "80%" in Percent mode. An empty result tells render to draw no text.
     */
    private String formatDurability(class_1799 stack) {
        if (!stack.method_7963() || durabilityMode.isSelected("Hidden")) return "";
        int left = stack.method_7936() - stack.method_7919();
        return durabilityMode.isSelected("Percent")
                ? Math.round(100f * left / stack.method_7936()) + "%"
                : String.valueOf(left);
    }

    /** Width reserved for the durability text beside each icon; none when the value is hidden. */
    private int getSlotSpacing() {
        // Measured on the fixed string "2031" rather than the real value, so the column width
        // stays put as durability changes.
        return durabilityMode.isSelected("Hidden")
                ? 0
                : class_310.method_1551().field_1772.method_1727("2031") + 4;
    }

    /**
     * Never below 1, so an empty box keeps a size. A zero count in preview only happens with no
     * player or world, and then 5 slots are reserved for the grey squares render draws.
     */
    private int getSlotCount() {
        int n = collectStacks(emptyPreview).size();
        return (n == 0 && emptyPreview) ? ARMOR_SLOTS.length : Math.max(1, n);
    }

    @Override
    public int getWidth() {
        int n = getSlotCount();
        // Horizontal example: 3 stacks and Hidden spacing give 3 * 20 + 4 = 64 px.
        return layout.isSelected("Vertical")
                ? 24 + getSlotSpacing()
                : n * (16 + 4 + getSlotSpacing()) + 4;
    }

    @Override
    public int getHeight() {
        int n = getSlotCount();
        // Vertical example: 5 slots give 5 * 18 + 4 = 94 px.
        return layout.isSelected("Vertical") ? n * 18 + 4 : 22;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        // Must be set before getWidth and getHeight are called below for the background.
        emptyPreview = preview;
        List<class_1799> stacks = collectStacks(preview);
        if (stacks.isEmpty() && !preview) return;

        int ix = 3, iy = 3;

        if (shouldDrawBackground()) {
            DrawUtil.fillRounded(context, 0, 0, getWidth(), getHeight(), 3f, backgroundColor.getIntValue());
        }

        // Only reached in preview with no player or world.
        if (stacks.isEmpty()) {
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                DrawUtil.fillRect(context, ix, iy, 16, 16, 0x66ECE8E0);
                if (layout.isSelected("Vertical")) iy += 18;
                else ix += 20 + getSlotSpacing();
            }
            return;
        }
        for (class_1799 stack : stacks) {
            context.drawItem(stack, ix, iy);
            String dur = formatDurability(stack);
            if (!dur.isEmpty()) {
                int left = stack.method_7936() - stack.method_7919();
                // Integer thresholds. With a maximum of 250, under 50 left is red, under 125 is
                // orange, and the rest use the text colour.
                int color = left < stack.method_7936() / 5 ? 0xFFEC5A52
                        : left < stack.method_7936() / 2 ? 0xFFE3A24A : textColor.getIntValue();
                // 19 px right of the 16 px icon, 4 px down to sit level with it.
                context.drawText(dur, ix + 19, iy + 4, color, shadowSetting.getIntValue());
            }
            if (layout.isSelected("Vertical")) iy += 18;
            else ix += 20 + getSlotSpacing();
        }
    }
}

/*
 * Draws a grid preview of a hovered shulker box's items beside the cursor in container screens,
 * when the module is enabled and Shulker Box Tooltip is not installed. renderHoveredShulker finds
 * the enabled instance and the hovered slot. drawShulkerPreview then copies the stack's items into
 * a reusable 27-slot list, sizes a panel and clamps it to the window, and draws slot backgrounds
 * before the items. Settings decide whether Shift must be held, whether the panel takes the box's
 * dye colour and whether empty boxes are skipped.
 */
package dev.amethyst.client.tooltip.shulker;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.mixin.version.ContainerSlotAccessor;
import dev.amethyst.client.module.ModuleBase;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Panels;
import dev.amethyst.client.render.RenderContext;
import dev.amethyst.client.util.Keys;
import dev.amethyst.client.util.Theme;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1735;
import net.minecraft.class_1767;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2371;
import net.minecraft.class_2480;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

/**
 * Shows the contents of a hovered shulker box in a container screen.
 */
public final class ShulkerPreviewModule extends ModuleBase {

    public static final ModuleInfo INFO = new ModuleInfo(
            "shulker_preview", "Shulker preview",
            "See what is inside a shulker box when you point at it in an inventory.",
            ModuleCategory.UTILITY, false, false);

    private static final int COLUMNS = 9;
    private static final int SLOT_SIZE = 18;

    private final ChoiceSetting showMode = register(new ChoiceSetting("when", "Show",
            "Always", "Always", "Holding Shift"));
    private final BooleanSetting tintBox = register(new BooleanSetting("tint", "In the box's colour", true));
    private final BooleanSetting hideEmpty = register(new BooleanSetting("hide_empty", "Hide an empty box", true));

    /**
     * Reused on every draw; each call resets all 27 entries before copying, so a previous box's
     * items never carry over.
     */
    private final class_2371<class_1799> contents = class_2371.method_10213(27, class_1799.field_8037);

    /** One colour per dye, indexed by dye id. */
    private static final int[] DYE_COLOURS = {
            0xE9ECEC, 0xF07613, 0xBD44B3, 0x3AAFD9, 0xF8C527, 0x70B919,
            0xED8DAC, 0x3E4447, 0x8E8E86, 0x158991, 0x792AAC, 0x35399D,
            0x724728, 0x546D1B, 0xA12722, 0x141519
    };
    /** The purple of an undyed shulker box. */
    private static final int DEFAULT_COLOUR = 0x976997;

    public ShulkerPreviewModule() {
        super(INFO);
    }

    /**
     * Draws the preview for the hovered slot. Shulker Box Tooltip draws the same preview, so this steps aside when it
     * is installed.
     */
    public static void renderHoveredShulker(class_437 screen, RenderContext drawContext, int mouseX, int mouseY) {
        var slot = ModuleRegistry.find(INFO.id());
        // Returns unless the module is registered, is this type and is enabled, and the screen is
        // a class_465.
        if (slot == null || !(slot.module() instanceof ShulkerPreviewModule module) || !module.isEnabled()
                || !(screen instanceof class_465<?> handled)) {
            return;
        }
        if (FabricLoader.getInstance().isModLoaded("shulkerboxtooltip")) return;

        class_1735 hovered = ((ContainerSlotAccessor) handled).amethyst$hoveredSlot();
        // An unset hovered slot, or one whose method_7681 is false, gives nothing to preview.
        if (hovered == null || !hovered.method_7681()) return;
        module.drawShulkerPreview(drawContext, hovered.method_7677(), mouseX, mouseY);
    }

    private void drawShulkerPreview(RenderContext drawContext, class_1799 stack, int mouseX, int mouseY) {
        // Only stacks whose item maps to a class_2480 block continue; that block's method_10528
        // supplies the dye below.
        if (!(class_2248.method_9503(stack.method_7909()) instanceof class_2480 box)) return;

        if (showMode.isSelected("Holding Shift")
                && !Keys.isDown("key.keyboard.left.shift")
                && !Keys.isDown("key.keyboard.right.shift")) {
            return;
        }

        class_9288 component = stack.method_58694(class_9334.field_49622);
        for (int i = 0; i < contents.size(); i++) contents.set(i, class_1799.field_8037);
        // Slots the component does not fill stay empty, and a stack without the component shows as
        // an empty box.
        if (component != null) component.method_57492(contents);

        boolean isEmpty = true;
        for (class_1799 itemStack : contents) {
            if (!itemStack.method_7960()) { isEmpty = false; break; }
        }
        if (isEmpty && hideEmpty.get()) return;

        // 27 slots give 3 rows of 9, a 162 by 54 grid, or 170 by 62 with padding.
        int rows = contents.size() / COLUMNS;
        int innerWidth = COLUMNS * SLOT_SIZE;
        int innerHeight = rows * SLOT_SIZE;

        int padding = 4;
        int width = innerWidth + padding * 2;
        int height = innerHeight + padding * 2;

        // Normally the panel sits left of the cursor and is centred on it vertically. If that
        // leaves less than 2 px on the left, it moves below and right of the cursor; both axes are
        // then clamped to a 2 px window margin.
        int x = mouseX - width - 10;
        int y = mouseY - height / 2;
        if (x < 2) {
            x = mouseX + 14;
            y = mouseY + 16;
        }
        x = Math.max(2, Math.min(x, drawContext.getScaledWindowWidth() - width - 2));
        y = Math.max(2, Math.min(y, drawContext.getScaledWindowHeight() - height - 2));

        class_1767 dye = box.method_10528();
        // & 15 keeps the dye id inside the 16-entry table; colour stays 0 when tinting is off, and
        // the theme colours are used instead.
        int colour = tintBox.get() ? (dye == null ? DEFAULT_COLOUR : DYE_COLOURS[dye.method_7789() & 15]) : 0;

        // A tinted panel blends the opaque dye colour with the theme base at 0.55 and is outlined
        // in the dye colour; an untinted one uses the theme base with 0.96 alpha and the theme
        // outline.
        int panel = tintBox.get()
                ? Panels.blend(0xF0000000 | colour, Theme.PANEL_BASE | 0xFF000000, 0.55f)
                : Panels.withAlpha(Theme.PANEL_BASE, 0.96f);
        Panels.drawPanel(drawContext, x, y, width, height, 5f, panel, tintBox.get() ? 0xFF000000 | colour : Theme.PANEL_OUTLINE);

        // slot backgrounds
        for (int i = 0; i < contents.size(); i++) {
            int slotX = x + padding + (i % COLUMNS) * SLOT_SIZE;
            int slotY = y + padding + (i / COLUMNS) * SLOT_SIZE;
            // Each background is 17 px wide, leaving a 1 px gap within the 18 px slot pitch.
            drawContext.fill(slotX, slotY, slotX + SLOT_SIZE - 1, slotY + SLOT_SIZE - 1, 0x40000000);
        }
        for (int i = 0; i < contents.size(); i++) {
            class_1799 itemStack = contents.get(i);
            if (itemStack.method_7960()) continue;
            // The +1 offset places the item inside its slot background.
            int slotX = x + padding + (i % COLUMNS) * SLOT_SIZE + 1;
            int slotY = y + padding + (i / COLUMNS) * SLOT_SIZE + 1;
            drawContext.drawItem(itemStack, slotX, slotY);
        }
    }
}

/*
 * Draws a 9 by 3 grid of a hovered shulker box's items next to the mouse in container screens.
 * renderHovered is the static entry point: it finds the enabled module and the hovered slot.
 * renderContents then checks that the item is a shulker box, applies the Shift and empty-box
 * settings, copies the contents into a reused 27-slot buffer, and draws a panel, slot backgrounds
 * and items.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.background.ClickHistory;
import dev.amethyst.client.background.ThemeColors;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.mixin.version.ContainerSlotAccessor;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Hover a shulker box in an inventory and its contents appear beside it.
 */
public final class ShulkerPreview extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "shulker_preview", "Shulker preview",
            "See what is inside a shulker box when you point at it in an inventory.",
            ModuleCategory.UTILITY, false, false);

    /**
     * Each cell is 18 pixels, so 9 columns plus a 4 pixel margin on each side make the panel 4 +
     * 162 + 4 = 170 pixels wide.
     */
    private static final int SLOT_SIZE = 18;
    private static final int SLOT_COLUMNS = 9;

    private final ChoiceSetting visibilitySetting = addSetting(
            new ChoiceSetting("when", "Show", "Always", "Always", "Holding Shift"));
    private final BooleanSetting tintSetting = addSetting(
            new BooleanSetting("tint", "In the box's colour", true));
    private final BooleanSetting hideEmptySetting = addSetting(
            new BooleanSetting("hide_empty", "Hide an empty box", true));

    /**
     * Buffer reused on every frame; it is cleared and refilled before each draw so items from a
     * previously hovered box never remain.
     */
    private final NonNullList<ItemStack> slots = NonNullList.withSize(27, ItemStack.EMPTY);

    public ShulkerPreview() {
        super(INFO);
    }

    /**
     * Draws the preview for the slot under the mouse in a container screen,
     * if that slot holds a shulker box.
     */
    public static void renderHovered(Screen screen, DrawContext context, int mouseX, int mouseY) {
        ModuleManager.ModuleEntry entry = ModuleManager.find(INFO.id());
        // Stops when the module is missing or off, or the screen is not a container screen; the
        // patterns bind preview and container for use below.
        if (entry == null || !(entry.module() instanceof ShulkerPreview preview)
                || !preview.isEnabled() || !(screen instanceof AbstractContainerScreen<?> container)) {
            return;
        }
        // Leave the preview to the shulkerboxtooltip mod when it is installed.
        if (FabricLoader.getInstance().isModLoaded("shulkerboxtooltip")) return;

        // The hovered slot is read through a mixin accessor on the container screen.
        Slot hovered = ((ContainerSlotAccessor) container).amethyst$hoveredSlot();
        if (hovered == null || !hovered.hasItem()) return;

        preview.renderContents(context, hovered.getItem(), mouseX, mouseY);
    }

    private void renderContents(DrawContext context, ItemStack stack, int mouseX, int mouseY) {
        Block block = Block.byItem(stack.getItem());
        // Any item whose block is not a shulker box draws nothing.
        if (!(block instanceof ShulkerBoxBlock shulker)) return;

        // With Holding Shift selected, either shift key is enough; this check comes before the
        // contents are read.
        if (visibilitySetting.is("Holding Shift")
                && !ClickHistory.isKeyHeld("key.keyboard.left.shift")
                && !ClickHistory.isKeyHeld("key.keyboard.right.shift")) {
            return;
        }

        // A box with no container data leaves the buffer all empty, which counts as an empty box
        // below.
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        for (int i = 0; i < slots.size(); i++) slots.set(i, ItemStack.EMPTY);
        if (contents != null) contents.copyInto(slots);

        boolean empty = true;
        for (ItemStack s : slots) {
            if (!s.isEmpty()) {
                empty = false;
                break;
            }
        }
        if (empty && hideEmptySetting.get()) return;

        // 27 slots over 9 columns give 3 rows, so the height is 4 + 54 + 4 = 62.
        int rows = slots.size() / SLOT_COLUMNS;
        int width = 4 + SLOT_COLUMNS * SLOT_SIZE + 4;
        int height = 4 + rows * SLOT_SIZE + 4;

        // To the left of the cursor, vertically centred on it.
        int x = mouseX - width - 10;
        int y = mouseY - height / 2;
        // Example: with the mouse at x 150, 150 - 170 - 10 = -30, so the panel moves to x 164 and
        // 16 pixels below the cursor.
        if (x < 2) {                      // no room on that side - go below and right instead
            x = mouseX + 14;
            y = mouseY + 16;
        }
        // Clamps the panel inside the screen with a 2 pixel gap; a 300 pixel wide screen, for
        // example, allows x up to 300 - 170 - 2 = 128.
        x = Math.max(2, Math.min(x, context.width() - width - 2));
        y = Math.max(2, Math.min(y, context.height() - height - 2));

        DyeColor dye = shulker.getColor();
        // Masking with 0xF keeps the index inside the 16-entry table; a box with no colour uses
        // DEFAULT_TINT, and with tinting off the value is unused.
        int tint = tintSetting.get()
                ? (dye == null ? DEFAULT_TINT : DYE_TINTS[dye.getId() & 0xF])
                : 0;
        // When tinting, the fill blends the tint with the panel colour and the border is the tint
        // made opaque; otherwise the theme's panel shade and border colour are used.
        DrawUtil.roundedRect(context, x, y, width, height, 5,
                tintSetting.get() ? DrawUtil.gradient(tint | 0xF0000000, ThemeColors.panel | 0xFF000000, 0.55f)
                                  : DrawUtil.shade(ThemeColors.panel, 0.96f),
                tintSetting.get() ? 0xFF000000 | tint
                                  : ThemeColors.border);

        // Slot backgrounds, so empty slots are visible.
        for (int i = 0; i < slots.size(); i++) {
            int sx = x + 4 + (i % SLOT_COLUMNS) * SLOT_SIZE;
            int sy = y + 4 + (i / SLOT_COLUMNS) * SLOT_SIZE;
            // Each background is 17 pixels square, leaving a 1 pixel gap between neighbouring
            // cells.
            context.fill(sx, sy, sx + SLOT_SIZE - 1, sy + SLOT_SIZE - 1, 0x40000000);
        }
        for (int i = 0; i < slots.size(); i++) {
            ItemStack s = slots.get(i);
            if (s.isEmpty()) continue;
            // Items sit 1 pixel in from their cell's corner, on top of the backgrounds drawn in
            // the loop above.
            int sx = x + 4 + (i % SLOT_COLUMNS) * SLOT_SIZE + 1;
            int sy = y + 4 + (i / SLOT_COLUMNS) * SLOT_SIZE + 1;
            context.drawItem(s, sx, sy);
        }
    }

    /** Border tints for the sixteen dye colours, and for an undyed box. */
    private static final int DEFAULT_TINT = 0x976997;
    /**
     * Looked up by dye id after masking to 0 through 15; entries are plain RGB and get their alpha
     * where they are used.
     */
    private static final int[] DYE_TINTS = {
            0xE9ECEC, 0xF07613, 0xBD44B3, 0x3AAFD9,
            0xF8C527, 0x70B919, 0xED8DAC, 0x3E4447,
            0x8E8E86, 0x158991, 0x792AAC, 0x35399D,
            0x724728, 0x546D1B, 0xA12722, 0x141519,
    };
}

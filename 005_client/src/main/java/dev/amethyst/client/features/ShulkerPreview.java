/*
 * Draws a grid of a shulker box's stored items next to the cursor while it hovers over one in a
 * container screen. renderHoveredBox checks that the module is active and the screen type is
 * right, steps aside when the mod with id "shulkerboxtooltip" is loaded, and passes the hovered
 * slot's stack to drawPreview. drawPreview refills one reused 27-slot list from the stack's
 * component data, then works out a clamped panel position. It draws the panel, which is tinted
 * from the box's dye colour when that setting is on, then the slot backgrounds, and then the
 * items.
 */
package dev.amethyst.client.features;

import dev.amethyst.client.config.Settings.BooleanSetting;
import dev.amethyst.client.config.Settings.ChoiceSetting;
import dev.amethyst.client.gui.ClickRecorder;
import dev.amethyst.client.gui.Theme;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.mixin.version.ContainerSlotAccessor;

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
 * Previews the contents of a shulker box when the cursor points at one in an
 * inventory screen, optionally tinted in the colour the box was dyed.
 */
public final class ShulkerPreview extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("shulker_preview", "Shulker preview",
            "See what is inside a shulker box when you point at it in an inventory.",
            Category.UTILITY, false, false);

    /**
     * The 27-slot list divided by 9 columns gives 3 rows.
     */
    private static final int COLUMNS = 9;

    /**
     * Serves as both the slot width and the slot height. The panel is therefore 9*18+8 = 170
     * pixels wide and 3*18+8 = 62 tall, with 4 pixels of padding on each side.
     */
    private static final int ROW_HEIGHT = 18;

    private final ChoiceSetting visibility = registerSetting(
            new ChoiceSetting("when", "Show", "Always", "Always", "Holding Shift"));

    private final BooleanSetting tint = registerSetting(
            new BooleanSetting("tint", "In the box's colour", true));

    private final BooleanSetting hideEmpty = registerSetting(
            new BooleanSetting("hide_empty", "Hide an empty box", true));

    /** Reset and refilled on every draw - built once instead of per draw. */
    private final class_2371<class_1799> contents =
            class_2371.method_10213(27, class_1799.field_8037);

    /** Shulker box colours by dye index. */
    private static final int[] SHULKER_COLORS = {
            0xE9ECEC, 0xF07613, 0xBD44B3, 0x3AAFD9,
            0xF8C527, 0x70B919, 0xED8DAC, 0x3E4447,
            0x8E8E86, 0x158991, 0x792AAC, 0x35399D,
            0x724728, 0x546D1B, 0xA12722, 0x141519
    };

    /**
     * Used when the box block has no dye colour.
     */
    private static final int DEFAULT_TINT = 0x976997;

    public ShulkerPreview() {
        super(INFO);
    }

    /**
     * Draws the preview for the shulker box under the cursor.
     */
    public static void renderHoveredBox(class_437 screen, DrawContext context,
                                        int mouseX, int mouseY) {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        // The screen has to be a class_465, because it is cast to ContainerSlotAccessor below to
        // read the hovered slot.
        if (!(entry != null && entry.peekModule() instanceof ShulkerPreview preview
                && preview.isActive()
                && screen instanceof class_465 containerScreen)) {
            return;
        }
        // Steps aside when the Shulker Box Tooltip mod is installed.
        if (FabricLoader.getInstance()
                .isModLoaded("shulkerboxtooltip")) {
            return;
        }
        class_1735 slot = ((ContainerSlotAccessor) containerScreen)
                .amethyst$hoveredSlot();
        // Nothing is drawn with no hovered slot, or when method_7681 reports false for it.
        if (slot == null || !slot.method_7681()) {
            return;
        }
        preview.drawPreview(context, slot.method_7677(), mouseX, mouseY);
    }

    private void drawPreview(DrawContext context, class_1799 stack, int mouseX, int mouseY) {
        // Only items whose block is a class_2480 get a preview. Any other item returns here before
        // any state changes.
        if (!(class_2248.method_9503(stack.method_7909()) instanceof class_2480 shulkerBlock)) {
            return;
        }
        // In "Holding Shift" mode, either shift key is enough.
        if (visibility.isSelected("Holding Shift") && !ClickRecorder.isKeyDown("key.keyboard.left.shift")
                && !ClickRecorder.isKeyDown("key.keyboard.right.shift")) {
            return;
        }

        class_9288 data = stack.method_57824(
                class_9334.field_49622);
        // The list is reused between draws, so every slot is reset first. Without this, a box with
        // fewer items would show leftovers from the box drawn before it. When data is null, all
        // slots stay empty.
        for (int i = 0; i < contents.size(); i++) {
            contents.set(i, class_1799.field_8037);
        }
        if (data != null) {
            data.method_57492(contents);
        }
        boolean empty = true;
        for (class_1799 item : contents) {
            if (!item.method_7960()) {
                empty = false;
                break;
            }
        }
        // An empty box is still drawn, as empty slots, when hideEmpty is off.
        if (empty && hideEmpty.getValue()) {
            return;
        }

        int rows = contents.size() / COLUMNS;
        int width = COLUMNS * ROW_HEIGHT + 8;
        int height = rows * ROW_HEIGHT + 8;
        // The panel starts 10 pixels left of the cursor and is centred on it vertically. For a
        // mouse at (100, 120), x = 100-170-10 = -80, which is below 2, so the panel moves to the
        // lower right at (114, 136).
        int x = mouseX - width - 10;
        int y = mouseY - height / 2;
        if (x < 2) {
            x = mouseX + 14;
            y = mouseY + 16;
        }
        // Clamps the panel inside the screen with a 2-pixel margin. If the screen is narrower than
        // the panel plus 4, Math.max wins and x becomes 2.
        x = Math.max(2, Math.min(x, context.getWidth() - width - 2));
        y = Math.max(2, Math.min(y, context.getHeight() - height - 2));

        class_1767 dyeColor = shulkerBlock.method_10528();
        // Masking with 0xF keeps the index in 0 to 15, the range of the 16-entry colour table.
        // With tint off, the colour is 0 and is not used.
        int tintColor = tint.getValue()
                ? (dyeColor == null ? DEFAULT_TINT
                                    : SHULKER_COLORS[dyeColor.method_7789() & 0xF]) : 0;
        DrawUtil.drawPanel(context, x, y, width, height, 5,
                tint.getValue() ? DrawUtil.blend(0xF0000000 | tintColor, Theme.PANEL_BG_ALT | 0xFF000000, 0.55f)
                                : DrawUtil.withAlpha(Theme.PANEL_BG_ALT, 0.96f),
                tint.getValue() ? 0xFF000000 | tintColor : Theme.OUTLINE);

        // Slot i sits at column i % 9 and row i / 9. For i = 10, that is column 1, row 1, so the
        // slot starts at (x+22, y+22). Each cell is one pixel smaller than the step, which leaves
        // a gap between slots.
        for (int i = 0; i < contents.size(); i++) {
            int slotX = x + 4 + (i % COLUMNS) * ROW_HEIGHT;
            int slotY = y + 4 + (i / COLUMNS) * ROW_HEIGHT;
            context.fill(slotX, slotY, slotX + ROW_HEIGHT - 1, slotY + ROW_HEIGHT - 1, 0x40000000);
        }
        // Items go in a second pass so that none of them is covered by a later slot background.
        // Each is inset one pixel inside its cell.
        for (int i = 0; i < contents.size(); i++) {
            class_1799 itemStack = contents.get(i);
            if (!itemStack.method_7960()) {
                context.drawItem(itemStack,
                        x + 4 + (i % COLUMNS) * ROW_HEIGHT + 1,
                        y + 4 + (i / COLUMNS) * ROW_HEIGHT + 1);
            }
        }
    }

}

/*
 * Draws a grid of a shulker box's contents next to the cursor while an inventory screen is open
 * and the hovered slot holds such a box. onScreenRender checks the module, the screen and the
 * hovered slot. drawTooltip then reads the item's container into the shared 27-slot contents list,
 * sizes and places a 9-column panel, and draws every slot background before drawing the items on
 * top.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.background.Theme;
import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.mixin.ContainerSlotAccessor;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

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

public final class ShulkerPreview extends Module {
	public static final ModuleInfo INFO = new ModuleInfo("shulker_preview", "Shulker preview",
			"See what is inside a shulker box when you point at it in an inventory.", ModuleCategory.UTILITY,
			false, false);

	private static final int COLUMNS = 9;
	private static final int SLOT_SIZE = 18;

	private final ChoiceSetting mode = addComponent(new ChoiceSetting("when", "Show",
			"Always", "Always", "Holding Shift"));
	private final BooleanSetting tintBackground = addComponent(new BooleanSetting("tint",
			"In the box's colour", true));
	private final BooleanSetting hideEmpty = addComponent(new BooleanSetting("hide_empty",
			"Hide an empty box", true));

	/**
	 * Reused on every draw; drawTooltip clears it before filling, so items from a previously
	 * hovered box never carry over.
	 */
	private final class_2371<class_1799> contents = class_2371.method_10213(27, class_1799.field_8037);

	/**
	 * Indexed by the box colour's method_7789() value masked with 0xF, which keeps the index
	 * within these 16 entries.
	 */
	private static final int[] DYE_COLORS = {
			15330540, 15758867, 12403891, 3846105,
			16303399, 7387417, 15568300, 4080711,
			9342598, 1411473, 7940780, 3488157,
			7489320, 5532955, 10561314, 1316121
	};

	private static final int DEFAULT_BACKGROUND = 0x976997;

	public ShulkerPreview() {
		super(INFO);
	}

	public static void onScreenRender(class_437 screen, DrawContext context, int mouseX, int mouseY) {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());

		if (entry == null
				|| !(entry.getExistingModule() instanceof ShulkerPreview module)
				|| !module.isActive()
				|| !(screen instanceof class_465<?> handledScreen)) {
			return;
		}

		if (FabricLoader.getInstance().isModLoaded("shulkerboxtooltip")) {
			return; // ShulkerBoxTooltip already draws its own tooltip
		}

		// The hovered slot is read through the mixin accessor; nothing is drawn when it is null or
		// method_7681() is false.
		class_1735 slot = ((ContainerSlotAccessor) handledScreen).amethyst$hoveredSlot();

		if (slot == null || !slot.method_7681()) {
			return;
		}

		module.drawTooltip(context, slot.method_7677(), mouseX, mouseY);
	}

	private void drawTooltip(DrawContext context, class_1799 stack, int mouseX, int mouseY) {
		if (!(class_2248.method_9503(stack.method_7909()) instanceof class_2480 shulkerBox)) {
			return;
		}

		// With Holding Shift chosen, either shift key is enough.
		if (mode.matches("Holding Shift")
				&& !HeldKeys.isHeld("key.keyboard.left.shift")
				&& !HeldKeys.isHeld("key.keyboard.right.shift")) {
			return;
		}

		class_9288 container = stack.method_58694(class_9334.field_49622);

		for (int index = 0; index < contents.size(); ++index) {
			contents.set(index, class_1799.field_8037);
		}

		// A stack without the container component leaves the list all empty, which the Hide an
		// empty box setting then hides.
		if (container != null) {
			container.method_57492(contents);
		}

		boolean empty = contents.stream().allMatch(class_1799::method_7960);

		if (empty && hideEmpty.booleanValue()) {
			return;
		}

		// For 27 slots this gives 3 rows and a panel 170 wide and 62 high.
		int rows = contents.size() / COLUMNS;
		int tooltipWidth = 8 + COLUMNS * SLOT_SIZE;
		int tooltipHeight = 4 + rows * SLOT_SIZE + 4;

		int left = mouseX - tooltipWidth - 10;
		int top = mouseY - tooltipHeight / 2;

		// With mouseX 100 the panel would start at 100 - 170 - 10 = -80, so it moves to the right
		// of and below the cursor instead; the clamps below keep a 2-pixel margin on every side.
		if (left < 2) {
			left = mouseX + 14;
			top = mouseY + 16;
		}

		left = Math.max(2, Math.min(left, context.width() - tooltipWidth - 2));
		top = Math.max(2, Math.min(top, context.height() - tooltipHeight - 2));

		class_1767 color = shulkerBox.method_10528();
		// A colourless box uses DEFAULT_BACKGROUND; with tint off, rgb stays 0 and the panel uses
		// theme colours instead.
		int rgb = tintBackground.booleanValue() ? (color == null ? DEFAULT_BACKGROUND : DYE_COLORS[color.method_7789() & 0xF]) : 0;
		Draw.roundedRect(context, left, top, tooltipWidth, tooltipHeight, 5.0f,
				tintBackground.booleanValue()
						? Draw.blend(0xF0000000 | rgb, Theme.bgPanel | 0xFF000000, 0.55f)
						: Draw.withAlpha(Theme.bgPanel, 0.96f),
				tintBackground.booleanValue() ? 0xFF000000 | rgb : Theme.borderSubtle);

		for (int index = 0; index < contents.size(); ++index) {
			int x = left + 4 + (index % COLUMNS) * SLOT_SIZE;
			int y = top + 4 + (index / COLUMNS) * SLOT_SIZE;

			// Each slot fills 17 by 17 pixels, leaving a one-pixel gap in the 18-pixel grid; items
			// are drawn one pixel inside that cell.
			context.fill(x, y, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0x40000000);
		}

		for (int index = 0; index < contents.size(); ++index) {
			class_1799 item = contents.get(index);

			if (!item.method_7960()) {
				context.drawItem(item, left + 4 + (index % COLUMNS) * SLOT_SIZE + 1,
						top + 4 + (index / COLUMNS) * SLOT_SIZE + 1);
			}
		}
	}
}

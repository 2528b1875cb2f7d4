/*
 * matchesItem accepts only stacks of class_1802.field_8288; the remaining counting and display
 * come from ItemCountHud, built with Anchor.BOTTOM, the values 126 and -4, and the key "totems".
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

public final class TotemCounterModule extends ItemCountHud {
	public static final ModuleInfo INFO = new ModuleInfo(
			"totem_counter", "Totem counter",
			"How many totems of undying you carry.",
			ModuleCategory.PVP, true, false);

	public TotemCounterModule() {
		super(INFO, Anchor.BOTTOM, 126, -4, "totems");
	}

	@Override
	protected boolean matchesItem(class_1799 stack) {
		return stack.method_31574(class_1802.field_8288);
	}
}

/*
 * Counts splash potions for an ItemCountHud display anchored at the bottom with the label "pots",
 * and adds lingering potions only when that setting is on.
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

public final class PotionCounter extends ItemCountHud {
	public static final ModuleInfo potionInfo = new ModuleInfo("potion_counter", "Potion counter", "How many splash potions you carry.", ModuleCategory.PVP, true, false);
	private final BooleanSetting lingeringToggle = addComponent(new BooleanSetting("lingering", "Count lingering potions", false));

	public PotionCounter() {
		super(potionInfo, Anchor.BOTTOM, 126, -22, "pots");
	}

	@Override
	protected boolean matchesItem(class_1799 stack) {
		// && binds tighter than ||, so the toggle gates only the field_8150 check and field_8436
		// always counts.
		return stack.method_31574(class_1802.field_8436) || lingeringToggle.booleanValue() && stack.method_31574(class_1802.field_8150);
	}
}

/*
 * Counts the splash potions carried, and also lingering potions when that option is on, through
 * ItemCounterHud's inventory scan with the label "pots". It sits on the bottom anchor at (126,
 * -22), below the cooldown row's (126, -40).
 */
package dev.amethyst.client.events;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.hud.HudAnchor;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PotionCounterHud extends ItemCounterHud {

    public static final FeatureInfo DESCRIPTOR = new FeatureInfo(
            "potion_counter", "Potion counter",
            "How many splash potions you carry.",
            Category.PVP, true, false);

    private final BooleanSetting countLingering = addSetting(
            new BooleanSetting("lingering", "Count lingering potions", false));

    public PotionCounterHud() {
        super(DESCRIPTOR, HudAnchor.BOTTOM, 126, -22, "pots");
    }

    @Override
    protected boolean matches(ItemStack stack) {
        // This is checked for each stack on every render, so toggling the lingering option changes
        // the next frame's total.
        return stack.is(Items.SPLASH_POTION)
                || (countLingering.get() && stack.is(Items.LINGERING_POTION));
    }
}

/*
 * Supplies the match rule for the item-count HUD: the first item always counts, and the second
 * only while the lingering setting is on. ItemCountModule.render then sums the accepted stacks.
 */
package dev.amethyst.client.features.combat;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.layout.Anchor;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

/**
 * Counts splash potions, and optionally lingering potions too.
 */
public final class PotionCounterModule extends ItemCountModule {

    public static final ModuleInfo INFO = new ModuleInfo("potion_counter", "Potion counter",
            "How many splash potions you carry.", Category.COMBAT, true, false);

    // Lingering potions are only counted when enabled.
    private final BooleanSetting lingeringSetting =
            addSetting(new BooleanSetting("lingering", "Count lingering potions", false));

    /**
     * Constructor.
     */
    public PotionCounterModule() {
        // The label also sizes the element, since getWidth measures "64 pots". The x offset 126
        // matches CooldownsModule, which sits at -40.
        super(INFO, Anchor.BOTTOM, 126, -22, "pots");
    }

    @Override
    protected boolean matches(class_1799 stack) {
        // The setting is read on every call, so toggling it changes the tally on the next render.
        return stack.method_31574(class_1802.field_8436) ||
                (lingeringSetting.getValue() &&
                        stack.method_31574(class_1802.field_8150));
    }
}

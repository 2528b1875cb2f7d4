/*
 * Recolours the item and armour enchantment glint textures through TextureTints. onTick packs the
 * item colour, the applied armour colour and the strength into one long, and re-tints both
 * textures only when that key changes. onEnable clears the key and ticks at once, so the tint
 * shows straight away. onDisable resets both textures and clears the key, so the next enable tints
 * again.
 */
package dev.amethyst.client.visual;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.util.TextureTints;
import net.minecraft.class_2960;

public final class GlintColorizer extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("glint_colorizer", "Glint colouriser", "Change the colour of the enchantment shimmer on items and armour.", Category.VIEW, false, false);
    private static final class_2960 ITEM_GLINT_TEXTURE = class_2960.method_60656("textures/misc/enchanted_glint_item.png");
    private static final class_2960 ARMOR_GLINT_TEXTURE = class_2960.method_60656("textures/misc/enchanted_glint_armor.png");
    private final Settings.ColorSetting itemColour = registerSetting(new Settings.ColorSetting("item_color", "Item glint", 0xFFE04AFF));
    private final Settings.BooleanSetting sameColourOnArmour = registerSetting(new Settings.BooleanSetting("same", "Same colour on armour", true));
    private final Settings.ColorSetting armourColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("armor_color", "Armour glint", 0xFF5BB8F0)).visibleWhen(() -> !sameColourOnArmour.getValue());
    private final Settings.DoubleSetting strength = registerSetting(new Settings.DoubleSetting("strength", "Brightness", 100, 20, 200, 10, "%"));
    /**
     * This sentinel means nothing has been applied yet, so the first tick after construction or a
     * reset always tints.
     */
    private long lastState = Long.MIN_VALUE;

    public GlintColorizer() {
        super(INFO);
    }

    @Override
    protected void onEnable() {
        lastState = Long.MIN_VALUE;
        onTick(); // apply the colours now
    }

    @Override
    protected void onDisable() {
        TextureTints.reset(ITEM_GLINT_TEXTURE);
        TextureTints.reset(ARMOR_GLINT_TEXTURE);
        lastState = Long.MIN_VALUE;
    }

    // re-uploaded only when a colour or strength actually changes
    @Override
    public void onTick() {
        // With the same-colour toggle on, armour follows the item colour and its own setting is
        // ignored.
        int appliedArmourColour = sameColourOnArmour.getValue() ? itemColour.getIntValue() : armourColour.getIntValue();
        // The armour colour is masked to its low 32 bits first. An int such as 0xFF5BB8F0 is
        // negative, and sign extension would otherwise fill the upper half and XOR away the item
        // colour stored there.
        long state = ((long) itemColour.getIntValue() << 32) ^ (appliedArmourColour & 0xFFFFFFFFL) ^ ((long) strength.getIntValue() << 20);
        if (state == lastState) return;
        lastState = state;
        // Strength becomes a multiplier, so 100 gives 1.0 and 200 gives 2.0.
        TextureTints.tint(ITEM_GLINT_TEXTURE, itemColour.getIntValue(), strength.getFloatValue() / 100f);
        TextureTints.tint(ARMOR_GLINT_TEXTURE, appliedArmourColour, strength.getFloatValue() / 100f);
    }
}

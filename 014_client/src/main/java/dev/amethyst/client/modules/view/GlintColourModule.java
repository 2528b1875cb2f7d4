/*
 * Recolours the item and armour enchantment glint textures through GlintTextures. onTick rebuilds
 * both textures only when a hash of the item colour, the effective armour colour and the strength
 * differs from lastHash. onEnable clears lastHash first, so enabling rebuilds at once; onDisable
 * restores both vanilla textures.
 */
package dev.amethyst.client.modules.view;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.util.GlintTextures;
import net.minecraft.class_2960;

public final class GlintColourModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("glint_colorizer", "Glint colouriser", "Change the colour of the enchantment shimmer on items and armour.", Category.VIEW, false, false);

    /** The vanilla glint textures that get recoloured. */
    private static final class_2960 ITEM_GLINT_TEXTURE = class_2960.method_60656("textures/misc/enchanted_glint_item.png");
    private static final class_2960 ARMOR_GLINT_TEXTURE = class_2960.method_60656("textures/misc/enchanted_glint_armor.png");

    private final ColorSetting itemColor = addSetting(new ColorSetting("item_color", "Item glint", 0xFFE04AFF));
    private final BooleanSetting sameColour = addSetting(new BooleanSetting("same", "Same colour on armour", true));
    private final ColorSetting armorColor = (ColorSetting) addSetting(new ColorSetting("armor_color", "Armour glint", 0xFF5BB8F0)).visibleWhen(() -> !this.sameColour.getValue());
    private final SliderSetting strength = addSetting(new SliderSetting("strength", "Brightness", 100, 20, 200, 10, "%"));

    /** A packed hash of the settings the glint textures were last built from. */
    private long lastHash = Long.MIN_VALUE;

    public GlintColourModule() {
        super(INFO);
    }

    @Override
    protected void onEnable() {
        // Forces the textures to be rebuilt right away.
        this.lastHash = Long.MIN_VALUE;
        // Runs the tick right away, so the recolour appears on enabling.
        onTick();
    }

    @Override
    protected void onDisable() {
        // Restore the vanilla glint textures.
        GlintTextures.restore(ITEM_GLINT_TEXTURE);
        GlintTextures.restore(ARMOR_GLINT_TEXTURE);
        this.lastHash = Long.MIN_VALUE;
    }

    @Override
    public void onTick() {
        // With sameColour on, armour uses the item colour and the hidden armour picker is ignored.
        int armor = this.sameColour.getValue() ? this.itemColor.getValue() : this.armorColor.getValue();
        // Packs the item colour into the high 32 bits and the zero-extended armour colour into the
        // low 32, then XORs in the strength shifted left by 20.
        long hash = ((long) this.itemColor.getValue() << 32) ^ (armor & 0xFFFFFFFFL) ^ ((long) this.strength.getInt() << 20);

        if (hash == this.lastHash) {
            return; // Settings unchanged, no pixels to rebuild.
        }

        this.lastHash = hash;
        // Strength is passed as a factor. The slider's 20 to 200 percent becomes 0.2 to 2.0, and
        // 1.0 by default.
        GlintTextures.apply(ITEM_GLINT_TEXTURE, this.itemColor.getValue(), this.strength.getFloat() / 100.0F);
        GlintTextures.apply(ARMOR_GLINT_TEXTURE, armor, this.strength.getFloat() / 100.0F);
    }
}

/*
 * Tints the item and armour enchantment glint textures through TextureTint using the chosen
 * colours and brightness, and puts back untinted textures when the module is turned off.
 * updateGlint packs the item colour, the armour colour in effect and the brightness into one key,
 * and re-registers both tinted textures only when that key differs from lastKey. Enabling and
 * disabling reset lastKey to its sentinel so stale keys from an earlier session are not matched.
 */
package dev.amethyst.client.visual;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.util.TextureTint;
import net.minecraft.class_2960;

/**
 * Recolours the enchantment glint by tinting the item and armour glint textures.
 */
public final class GlintColorizer extends Module {

    public static final ModuleInfo MODULE = new ModuleInfo("glint_colorizer", "Glint colouriser",
            "Change the colour of the enchantment shimmer on items and armour.", ModuleCategory.VIEW,
            false, false);

    private static final class_2960 itemGlintTexture = class_2960.method_60656("textures/misc/enchanted_glint_item.png");
    private static final class_2960 armorGlintTexture = class_2960.method_60656("textures/misc/enchanted_glint_armor.png");

    private final ColorSetting itemColor = addSetting(new ColorSetting("item_color", "Item glint", 0xFFE0_4AFF));
    private final BooleanSetting sameColorOnArmor = addSetting(new BooleanSetting("same", "Same colour on armour", true));
    /**
     * Shown only while the armour glint is allowed its own colour; otherwise updateGlint ignores
     * this value.
     */
    private final ColorSetting armorColor = (ColorSetting) addSetting(new ColorSetting("armor_color", "Armour glint", 0xFF5B_B8F0))
            .visibleWhen(() -> !sameColorOnArmor.isOn());
    private final NumberSetting brightness = addSetting(new NumberSetting("strength", "Brightness", 100, 20, 200, 10, "%"));

    /**
     * Key of the colours and brightness last applied; Long.MIN_VALUE marks that nothing has been
     * applied yet.
     */
    private long lastKey = Long.MIN_VALUE;

    public GlintColorizer() {
        super(MODULE);
    }

    @Override
    protected void onEnable() {
        lastKey = Long.MIN_VALUE;
        updateGlint();
    }

    @Override
    protected void onDisable() {
        // Registers both glint textures again without a tint.
        TextureTint.registerTexture(itemGlintTexture);
        TextureTint.registerTexture(armorGlintTexture);
        lastKey = Long.MIN_VALUE;
    }

    @Override
    public void updateGlint() {
        // With "same colour" on, the armour glint reuses the item colour, so armorColor has no
        // effect.
        int armor = sameColorOnArmor.isOn() ? itemColor.getColor() : armorColor.getColor();
        // Only re-tint when colours or brightness changed
        long key = ((long) itemColor.getColor() << 32) ^ (armor & 0xFFFF_FFFFL) ^ ((long) brightness.getInt() << 20);
        // Item colour fills the high 32 bits, the armour colour the low 32, and brightness shifted
        // by 20 is XORed into the low word; brightness 100 contributes 0x6400000.
        if (key == lastKey) {
            return;
        }
        lastKey = key;
        // Brightness is passed as a factor: 100% gives 1.0, the 20% minimum 0.2 and the 200%
        // maximum 2.0.
        TextureTint.registerTintedTexture(itemGlintTexture, itemColor.getColor(), brightness.getFloat() / 100f);
        TextureTint.registerTintedTexture(armorGlintTexture, armor, brightness.getFloat() / 100f);
    }
}

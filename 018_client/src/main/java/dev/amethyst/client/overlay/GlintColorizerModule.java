package dev.amethyst.client.overlay;

import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.util.TextureOverrides;
import net.minecraft.resources.Identifier;

/**
 * Tints the enchantment shimmer textures of items and armour, and restores
 * them when the module is turned off. The textures are only redone when the
 * colours or the brightness change.
 */
public final class GlintColorizerModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("glint_colorizer", "Glint colouriser",
        "Change the colour of the enchantment shimmer on items and armour.",
        ModuleCategory.VIEW, false, false);

    private static final Identifier ITEM_GLINT_TEXTURE =
        Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
    /** Worn armour has a shimmer texture of its own. */
    private static final Identifier ARMOR_GLINT_TEXTURE =
        Identifier.withDefaultNamespace("textures/misc/enchanted_glint_armor.png");

    private final ColorSetting itemColor = register(
        new ColorSetting("item_color", "Item glint", 0xFFE04AFF));

    private final BooleanSetting sameColorOnArmor = register(new BooleanSetting(
        "same", "Same colour on armour", true));

    private final ColorSetting armorColor = (ColorSetting) register(
        new ColorSetting("armor_color", "Armour glint", 0xFF5BB8F0))
        .visibleWhen((BooleanSupplier) () -> !sameColorOnArmor.get());

    private final NumberSetting brightness = register(new NumberSetting(
        "strength", "Brightness", 100, 20, 200, 10, "%"));

    /** What was last painted on, so we do not rewrite the texture while the
     *  values have not changed. */
    private long lastKey = Long.MIN_VALUE;

    public GlintColorizerModule() {
        super(INFO);
    }

    @Override
    protected void onEnable() {
        // Clearing the key makes the onUpdate below repaint even if nothing has changed since the
        // textures were restored.
        lastKey = Long.MIN_VALUE;
        onUpdate();
    }

    @Override
    protected void onDisable() {
        TextureOverrides.restore(ITEM_GLINT_TEXTURE);
        TextureOverrides.restore(ARMOR_GLINT_TEXTURE);
        // Clearing the key here means the next enable repaints instead of seeing matching values.
        lastKey = Long.MIN_VALUE;
    }

    @Override
    public void onUpdate() {
        int held = itemColor.get();
        // With the same-colour option on, the armour colour setting is kept but not used.
        int worn = sameColorOnArmor.get() ? held : armorColor.get();

        // The item colour sits in the top 32 bits and the armour colour in the bottom 32, with the
        // brightness XORed in from bit 20. Long.MIN_VALUE means nothing has been painted yet.
        long key = ((long) held << 32)
            ^ (worn & 0xFFFFFFFFL)
            ^ ((long) brightness.getInt() << 20);
        if (key == lastKey) return;
        lastKey = key;

        // The 20 to 200 percent slider becomes a scale of 0.2 to 2.0.
        float scale = brightness.getFloat() / 100f;
        TextureOverrides.tint(ITEM_GLINT_TEXTURE, held, scale);
        TextureOverrides.tint(ARMOR_GLINT_TEXTURE, worn, scale);
    }
}

package dev.amethyst.client.modules;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.util.TextureTint;
import net.minecraft.class_2960;

/** Recolours Minecraft's enchantment shimmer textures for items and armour. */
public final class GlintColorizer extends Module
{
	public static final ModuleInfo INFO = new ModuleInfo(
		"glint_colorizer", "Glint colouriser",
		"Change the colour of the enchantment shimmer on items and armour.",
		ModuleCategory.VISUALS, false, false);

	private static final class_2960 GLINT_ITEM_TEXTURE =
		class_2960.method_60656("textures/misc/enchanted_glint_item.png");
	private static final class_2960 GLINT_ARMOR_TEXTURE =
		class_2960.method_60656("textures/misc/enchanted_glint_armor.png");

	private final ColorSetting itemGlintColour =
		addComponent(new ColorSetting("item_color", "Item glint", 0xFFE04AFF));
	private final BooleanSetting sameColour =
		addComponent(new BooleanSetting("same", "Same colour on armour", true));
	private final ColorSetting armorGlintColour = (ColorSetting)addComponent(new ColorSetting(
		"armor_color", "Armour glint", 0xFF5BB8F0)).visibleIf(() -> !sameColour.booleanValue());
	private final DoubleSetting brightness =
		addComponent(new DoubleSetting("strength", "Brightness", 100, 20, 200, 10, "%"));

	/**
	 * Long.MIN_VALUE means nothing has been applied yet. onEnable and onDisable reset it so the
	 * next tick rebuilds both textures.
	 */
	private long lastKey = Long.MIN_VALUE;

	public GlintColorizer()
	{
		super(INFO);
	}

	@Override
	protected void onEnable()
	{
		// This is reset before tick() so enabling always recolours, even when the settings match
		// what was applied before the last disable.
		lastKey = Long.MIN_VALUE;
		tick();
	}

	@Override
	protected void onDisable()
	{
		// Invalidating both textures lets them load again without the tint once the module is off.
		TextureTint.registerTexture(GLINT_ITEM_TEXTURE);
		TextureTint.registerTexture(GLINT_ARMOR_TEXTURE);
		lastKey = Long.MIN_VALUE;
	}

	@Override
	public void tick()
	{
		// With "Same colour on armour" on, the armour texture gets the item colour and the armour
		// picker is ignored.
		int armour = sameColour.booleanValue() ? itemGlintColour.intValue() : armorGlintColour.intValue();
		// Both colours and the brightness folded into one key, so unchanged settings skip the recolour.
		long key = ((long)itemGlintColour.intValue() << 32)
			^ (armour & 0xFFFFFFFFL) ^ ((long)brightness.roundedValue() << 20);
		if(key == lastKey)
			return;
		lastKey = key;
		// Brightness goes from percent to a factor: the 20 to 200 range gives 0.2 to 2.0, and the
		// default 100 gives 1.0.
		TextureTint.registerTintedTexture(GLINT_ITEM_TEXTURE, itemGlintColour.intValue(),
			brightness.floatValue() / 100F);
		TextureTint.registerTintedTexture(GLINT_ARMOR_TEXTURE, armour, brightness.floatValue() / 100F);
	}
}

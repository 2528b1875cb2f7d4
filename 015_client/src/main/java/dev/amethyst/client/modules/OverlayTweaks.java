package dev.amethyst.client.modules;

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.config.SettingTypes.SectionSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.helper.ClientHooks;
import net.minecraft.class_1011;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

/** View and overlay tweaks. */
public final class OverlayTweaks extends Module
{
	public static final ModuleInfo INFO = new ModuleInfo(
		"overlay", "Overlay", "Lower or hide the fire overlay, fade the pumpkin and frost overlays, minimal view bobbing, hide armor, clear glass, and more.",
		ModuleCategory.VISUALS, false, false);

	/**
	 * currentGlassMode and processGlassTexture compare against "Off" and test the "Frame" prefix,
	 * so these texts must keep them.
	 */
	private static final String[] CLEAR_GLASS_MODES =
		{"Off", "Frame only", "Invisible"};

	private final SectionSetting overlaysSection = addComponent(new SectionSetting("Overlays"));
	private final BooleanSetting fire =
		addComponent(new BooleanSetting("fire", "Fire overlay", true));
	private final DoubleSetting fireHeight = (DoubleSetting)addComponent(new DoubleSetting(
		"fire_height", "Fire overlay height", 60, 0, 100, 5, "%"))
			.visibleIf(fire::booleanValue);
	private final DoubleSetting pumpkin =
		addComponent(new DoubleSetting("pumpkin", "Pumpkin overlay", 100, 0, 100, 5, "%"));
	private final DoubleSetting frost = addComponent(new DoubleSetting(
		"frost", "Powder snow (frost) overlay", 100, 0, 100, 5, "%"));
	private final BooleanSetting spyglass =
		addComponent(new BooleanSetting("spyglass", "Spyglass scope overlay", true));

	private final SectionSetting cameraSection = addComponent(new SectionSetting("Camera"));
	private final BooleanSetting hurtShake =
		addComponent(new BooleanSetting("hurt_shake", "Camera shake when hurt", true));
	private final BooleanSetting minimalBobbing = addComponent(new BooleanSetting(
		"minimal_bobbing", "Minimal view bobbing (only the hand bobs)", false));
	private final DoubleSetting shieldLower = addComponent(new DoubleSetting(
		"shield_lower", "Lower shield (first person)", 0, 0, 100, 5, "%"));

	private final SectionSetting armorSection = addComponent(new SectionSetting("Armor"));
	private final BooleanSetting hideHelmet =
		addComponent(new BooleanSetting("hide_helmet", "Hide helmet", false));
	private final BooleanSetting hideChestplate =
		addComponent(new BooleanSetting("hide_chestplate", "Hide chestplate", false));
	private final BooleanSetting hideLeggings =
		addComponent(new BooleanSetting("hide_leggings", "Hide leggings", false));
	private final BooleanSetting hideBoots =
		addComponent(new BooleanSetting("hide_boots", "Hide boots", false));
	private final ChoiceSetting hideArmorOn = (ChoiceSetting)addComponent(new ChoiceSetting(
		"hide_armor_on", "Hide armor on", "Only me", "Only me", "Everyone"))
			.visibleIf(() -> hideHelmet.booleanValue() || hideChestplate.booleanValue()
				|| hideLeggings.booleanValue() || hideBoots.booleanValue());

	private final SectionSetting glassSection = addComponent(new SectionSetting("Glass and arrows"));
	private final ChoiceSetting clearGlass = addComponent(new ChoiceSetting(
		"clear_glass", "Clear glass", "Off", CLEAR_GLASS_MODES));
	private final BooleanSetting clearStained = (BooleanSetting)addComponent(
		new BooleanSetting("clear_stained", "Stained glass too", true))
			.visibleIf(() -> !clearGlass.matches("Off"));
	private final BooleanSetting stuckArrows = addComponent(new BooleanSetting(
		"stuck_arrows", "Arrows and stingers stuck in players", true));

	/** The glass mode applied at the last texture load, so a change triggers a reload. */
	private static volatile String lastGlassMode = "Off";
	private static boolean reloading;
	/** The tripwire tint setting applied at the last texture load. */
	private static volatile boolean lastRecolorFlag;

	public OverlayTweaks()
	{
		super(INFO);
	}

	private static OverlayTweaks getActive()
	{
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.id());
		return entry != null && entry.getExistingModule() instanceof OverlayTweaks o && o.isActive()
			? o : null;
	}

	public static boolean shouldShowFire()
	{
		OverlayTweaks m = getActive();
		return m == null || m.fire.booleanValue();
	}

	/** How far to lower the fire overlay; 0 at full height. */
	public static float getFireOverlayDrop()
	{
		OverlayTweaks m = getActive();
		// Height 60% gives (1 - 0.6) * 0.45 = 0.18. 100% gives 0 and 0% gives the full 0.45.
		return m == null ? 0F : (1F - m.fireHeight.floatValue() / 100F) * 0.45F;
	}

	/** Scales the alpha of the pumpkin and frost overlays by their settings. */
	public static float scaleOverlayAlpha(String texturePath, float alpha)
	{
		OverlayTweaks m = getActive();
		if(m == null || texturePath == null)
			return alpha;
		// Matched by substring of the texture path. Pumpkin at 50% turns alpha 1.0 into 0.5; other
		// overlays keep their alpha.
		if(texturePath.contains("pumpkinblur"))
			return alpha * m.pumpkin.floatValue() / 100F;
		if(texturePath.contains("powder_snow_outline"))
			return alpha * m.frost.floatValue() / 100F;
		return alpha;
	}

	public static boolean shouldShowSpyglass()
	{
		OverlayTweaks m = getActive();
		return m == null || m.spyglass.booleanValue();
	}

	public static boolean shouldShakeCamera()
	{
		OverlayTweaks m = getActive();
		return m == null || m.hurtShake.booleanValue();
	}

	public static boolean shouldMinimalBob()
	{
		OverlayTweaks m = getActive();
		return m != null && m.minimalBobbing.booleanValue();
	}

	/** How far to lower the player's shield in first person, or 0 when it doesn't apply. */
	public static float getShieldLowerAmount(class_1309 entity,
											 class_1799 stack, String perspective)
	{
		OverlayTweaks m = getActive();
		// Applies only to the client player, in a perspective starting with "FIRST_PERSON",
		// holding the one item checked.
		if(m == null || m.shieldLower.doubleValue() <= 0
			|| entity != class_310.method_1551().field_1724 || perspective == null
			|| !perspective.startsWith("FIRST_PERSON")
			|| stack == null || !stack.method_31574(class_1802.field_8255))
			return 0F;
		// 50% gives 0.1, 100% gives 0.2.
		return (float)(m.shieldLower.floatValue() / 100F * 0.2F);
	}

	/** Whether one armor slot is hidden for this entity; non-players are left to the
	 *  performance module. */
	public static boolean shouldHideArmor(class_1309 entity,
										  class_1304 slot, class_1799 stack)
	{
		// Empty stacks are never hidden.
		if(stack == null || stack.method_7960())
			return false;
		// Non-players are decided before the active check, so mob armour hiding works with this
		// module off.
		if(!(entity instanceof class_1657))
			return dev.amethyst.client.feature.PerformanceModule.shouldHideMobArmor(entity);
		OverlayTweaks m = getActive();
		if(m == null)
			return false;
		boolean hide = switch(slot)
		{
			case field_6169 -> m.hideHelmet.booleanValue();
			// The chestplate slot is not hidden while it holds the item checked here.
			case field_6174 -> m.hideChestplate.booleanValue() && !stack.method_31574(class_1802.field_8833);
			case field_6172 -> m.hideLeggings.booleanValue();
			case field_6166 -> m.hideBoots.booleanValue();
			default -> false;
		};
		// "Only me" hides armour only on the client player.
		return hide && (m.hideArmorOn.matches("Everyone")
			|| entity == class_310.method_1551().field_1724);
	}

	/** Whether arrows and stingers stuck in players render. */
	public static boolean shouldShowStuckArrows()
	{
		OverlayTweaks m = getActive();
		return m == null || m.stuckArrows.booleanValue();
	}

	private static String currentGlassMode()
	{
		OverlayTweaks m = getActive();
		if(m != null && !m.clearGlass.matches("Off"))
			return m.clearGlass.getValue()
				+ (m.clearStained.booleanValue() ? "+stained" : "");
		// With the module off or "Off", the pack setting can still ask for "Frame only". Stained
		// glass is never included then.
		return SettingsManager.packClearGlass ? "Frame only" : "Off";
	}

	/** Whether the glass mode or the tripwire tint changed since the textures were last
	 *  built. */
	public static boolean glassModeChanged()
	{
		return !currentGlassMode().equals(lastGlassMode)
			|| lastRecolorFlag != SettingsManager.packColoredString;
	}

	/** Records the current glass mode and tripwire tint as applied. */
	public static void rememberGlassState()
	{
		lastGlassMode = currentGlassMode();
		lastRecolorFlag = SettingsManager.packColoredString;
	}

	/** Maps pixel brightness onto a dark to bright red ramp, keeping alpha. */
	private static void tintPixels(class_1011 image)
	{
		int w = image.method_4307();
		int h = image.method_4323();
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
			{
				int rgba = image.method_61940(x, y);
				int a = rgba >>> 24;
				if(a == 0)
					continue;
				// Luminance uses weights of 3, 6 and 1 tenths. White gives lum 255, so r = 255 and
				// b = 40. Black gives r = 90 and b = 0. The value b goes into both low channels.
				int lum = (((rgba >> 16) & 0xFF) * 3 + ((rgba >> 8) & 0xFF) * 6
					+ (rgba & 0xFF)) / 10;
				int r = Math.min(255, 90 + lum * 165 / 255);
				int b = lum * 40 / 255;
				image.method_61941(x, y, a << 24 | r << 16 | b << 8 | b);
			}
	}

	/** Texture hook called with each loaded image: tints the tripwire sprite or clears
	 *  glass. */
	public static void processGlassTexture(String path, class_1011 image)
	{
		// The tripwire sprite gets the red tint when the pack setting asks for it.
		if(path != null && image != null && path.equals("block/tripwire"))
		{
			// Recorded at load so glassModeChanged() does not fire again for the tint.
			lastRecolorFlag = SettingsManager.packColoredString;
			if(lastRecolorFlag)
				tintPixels(image);
			return;
		}
		if(path == null || image == null || !path.contains("glass")
			|| path.contains("pane_top") || path.contains("tinted"))
			return; // pane tops and tinted glass are never cleared
		String mode = currentGlassMode();
		// Plain glass, or connected glass textures under "ctm/".
		boolean ctm = path.contains("ctm/") && path.contains("/glass/");
		boolean clear = path.equals("block/glass")
			|| ctm && path.contains("/glass/standard/");
		// Stained means a "block/..._stained_glass" sprite, or any connected glass sprite outside
		// "/glass/standard/".
		boolean stained = !clear && (path.startsWith("block/") && path.endsWith("_stained_glass") || ctm);
		if(!clear && !stained)
			return;
		// Stored before the "Off" return, so the status text follows the last mode seen at load.
		lastGlassMode = mode;
		// Stained sprites are left alone unless the mode ends in "+stained".
		if(mode.equals("Off") || stained && !mode.endsWith("+stained"))
			return;
		boolean frameOnly = mode.startsWith("Frame");
		int w = image.method_4307();
		int h = image.method_4323();
		// The kept frame is 1/16 of the tile width, at least one pixel.
		int frame = Math.max(1, w / 16);
		for(int y = 0; y < h; y++)
		{
			// In a 16x64 strip, which holds four frames, y = 17 gives fy = 1.
			int fy = y % w; // animated strips hold square frames stacked vertically
			for(int x = 0; x < w; x++)
				if(!frameOnly || x >= frame && x < w - frame
					&& fy >= frame && fy < w - frame)
					image.method_61941(x, y, 0);
		}
	}

	/** Status text for the clear glass setting. */
	public static String describeStatus()
	{
		return lastGlassMode + (reloading ? " (reloading)" : "");
	}

	/** Reloads resources once when the glass mode or the tripwire tint changed. */
	public static void reloadGlassOnTick(class_310 client)
	{
		// Skips when a reload is already running, when there is no world, while ClientHooks
		// reports a task, or when nothing changed.
		if(reloading || client.field_1687 == null
			|| ClientHooks.getLoadingOverlay() != null || !glassModeChanged())
			return;
		reloading = true;
		// The state is recorded before the reload starts, so the following ticks do not start
		// another. whenComplete clears the flag on success and on failure alike.
		rememberGlassState();
		client.method_1521().whenComplete((v, t) -> reloading = false);
	}
}

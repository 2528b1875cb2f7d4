/*
 * A toggleable feature whose static queries are called from rendering code to lower or hide
 * overlays, calm the camera, lower the shield, hide armour and stuck arrows; each query falls back
 * to the game's normal behaviour when current() is null. It also rewrites textures while they are
 * decoded: processTexture tints the tripwire and blanks glass pixels according to the glass mode.
 * Because textures change only when they are loaded, the applied state is kept in lastGlassMode
 * and lastPackFlag, and reloadIfNeeded starts a resource pack reload whenever the wanted state
 * differs from it. rememberGlassState is called before that reload begins, so later checks see a
 * matching state and do not start a second one.
 */
package dev.amethyst.client.visual;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.config.Render;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.CategoryOption;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;
import dev.amethyst.client.chat2.EntityOptimizer;
import dev.amethyst.client.util.ChatOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Overlay, camera, armor and glass tweaks.
 */
public final class OverlayTweaks extends Feature {

	public static final FeatureInfo INFO =
			new FeatureInfo("overlay", "Overlay",
					"Lower or hide the fire overlay, fade the pumpkin and frost overlays, "
							+ "minimal view bobbing, hide armor, clear glass, and more.",
					Category.VISUALS, false, false);

	/**
	 * Other code checks these exact spellings: "Off" by equality and "Frame only" by its "Frame"
	 * prefix, so renaming an option changes behaviour.
	 */
	private static final String[] CLEAR_GLASS_MODES = {"Off", "Frame only", "Invisible"};

	private final CategoryOption overlaysGroup = addSetting(new CategoryOption("Overlays"));

	private final BooleanSetting fireOverlay = addSetting(new BooleanSetting("fire", "Fire overlay", true));

	/**
	 * Converted by getFireOverlayAlpha into an amount from 0 to 0.45.
	 */
	private final SliderSetting fireHeight =
			addSetting(new SliderSetting("fire_height", "Fire overlay height", 60, 0, 100, 5, "%"))
					.dependsOn(fireOverlay::get);

	private final SliderSetting pumpkinOverlay =
			addSetting(new SliderSetting("pumpkin", "Pumpkin overlay", 100, 0, 100, 5, "%"));

	private final SliderSetting frostOverlay =
			addSetting(new SliderSetting("frost", "Powder snow (frost) overlay", 100, 0, 100, 5, "%"));

	private final BooleanSetting spyglassOverlay =
			addSetting(new BooleanSetting("spyglass", "Spyglass scope overlay", true));

	private final CategoryOption cameraGroup = addSetting(new CategoryOption("Camera"));

	private final BooleanSetting hurtShake =
			addSetting(new BooleanSetting("hurt_shake", "Camera shake when hurt", true));

	private final BooleanSetting minimalBobbing =
			addSetting(new BooleanSetting("minimal_bobbing", "Minimal view bobbing (only the hand bobs)", false));

	private final SliderSetting shieldLower =
			addSetting(new SliderSetting("shield_lower", "Lower shield (first person)", 0, 0, 100, 5, "%"));

	private final CategoryOption armorGroup = addSetting(new CategoryOption("Armor"));

	private final BooleanSetting hideHelmet =
			addSetting(new BooleanSetting("hide_helmet", "Hide helmet", false));

	private final BooleanSetting hideChestplate =
			addSetting(new BooleanSetting("hide_chestplate", "Hide chestplate", false));

	private final BooleanSetting hideLeggings =
			addSetting(new BooleanSetting("hide_leggings", "Hide leggings", false));

	private final BooleanSetting hideBoots =
			addSetting(new BooleanSetting("hide_boots", "Hide boots", false));

	private final ChoiceSetting hideArmorOn =
			addSetting(new ChoiceSetting("hide_armor_on", "Hide armor on",
					"Only me", "Only me", "Everyone"))
							.dependsOn(() -> hideHelmet.get() || hideChestplate.get()
									|| hideLeggings.get() || hideBoots.get());

	private final CategoryOption glassGroup = addSetting(new CategoryOption("Glass and arrows"));

	/**
	 * Makes the world behind glass visible by zeroing the glass textures' pixels. "Frame only"
	 * keeps a band at each edge.
	 */
	private final ChoiceSetting clearGlass = addSetting(new ChoiceSetting("clear_glass",
			"Clear glass", "Off", CLEAR_GLASS_MODES));

	private final BooleanSetting clearStained = addSetting(new BooleanSetting("clear_stained",
			"Stained glass too", true))
			.dependsOn(() -> !clearGlass.is("Off"));

	private final BooleanSetting stuckArrows =
			addSetting(new BooleanSetting("stuck_arrows", "Arrows and stingers stuck in players", true));

	// ──────────────────────────────────────────────
	//  Glass texture state
	// ──────────────────────────────────────────────

	/** The mode the current textures were processed for. */
	private static volatile String lastGlassMode = "Off";
	/**
	 * True from the start of a reload until its future completes; it blocks overlapping reloads
	 * and is shown in the status text.
	 */
	private static boolean reloading;

	public OverlayTweaks() {
		super(INFO);
	}

	private static OverlayTweaks current() {
		FeatureRegistry.Entry entry = FeatureRegistry.get(INFO.id());
		// Null unless the registered instance is an OverlayTweaks and is enabled.
		return entry != null && entry.getInstance() instanceof OverlayTweaks t && t.isEnabled() ? t : null;
	}

	// ──────────────────────────────────────────────
	//  Overlays
	// ──────────────────────────────────────────────

	public static boolean isFireOverlayShown() {
		OverlayTweaks t = current();
		return t == null || t.fireOverlay.get();
	}

	/** How far the fire overlay is lowered; 0 when the feature is off. */
	public static float getFireOverlayAlpha() {
		OverlayTweaks t = current();
		// For example, a height of 60 gives (1 - 0.6) * 0.45 = 0.18, 100 gives 0, and 0 gives
		// 0.45.
		return t == null ? 0 : (1 - (float) t.fireHeight.getFloat() / 100) * 0.45f;
	}

	/**
	 * Scales the alpha of the pumpkin and powder snow overlays; other textures are unchanged.
	 */
	public static float scaleOverlayAlpha(String texture, float alpha) {
		OverlayTweaks t = current();
		if (t == null || texture == null) {
			return alpha;
		}

		// Matched as a substring of the texture path; a slider value of 50 halves the incoming
		// alpha and 0 hides the overlay.
		if (texture.contains("pumpkinblur")) {
			return alpha * (float) t.pumpkinOverlay.getFloat() / 100;
		}

		if (texture.contains("powder_snow_outline")) {
			return alpha * (float) t.frostOverlay.getFloat() / 100;
		}

		return alpha;
	}

	public static boolean isSpyglassOverlayShown() {
		OverlayTweaks t = current();
		return t == null || t.spyglassOverlay.get();
	}

	public static boolean isHurtShakeEnabled() {
		OverlayTweaks t = current();
		return t == null || t.hurtShake.get();
	}

	// ──────────────────────────────────────────────
	//  Minimal bobbing
	// ──────────────────────────────────────────────

	public static boolean isMinimalBobbing() {
		OverlayTweaks t = current();
		// Unlike the other queries, this defaults to false, so bobbing is left normal while the
		// feature is off.
		return t != null && t.minimalBobbing.get();
	}

	/** How far to lower the shield in first person; 0 for anything else. */
	public static float getShieldLowerAlpha(LivingEntity holder, ItemStack hand, String renderState) {
		OverlayTweaks t = current();
		// A slider at 0 returns early and skips the holder and hand checks.
		if (t == null || t.shieldLower.get() <= 0) {
			return 0;
		}

		// Applies only to the local player, a render state whose name starts with "FIRST_PERSON",
		// and a shield; for example, 50 gives 0.5 * 0.2 = 0.1, and the maximum is 0.2.
		return holder == Minecraft.getInstance().player
				&& renderState != null && renderState.startsWith("FIRST_PERSON")
				&& hand != null && hand.is(Items.SHIELD)
				? (float) t.shieldLower.getFloat() / 100 * 0.2f
				: 0;
	}

	// ──────────────────────────────────────────────
	//  Armor hiding
	// ──────────────────────────────────────────────

	public static boolean shouldHideArmor(LivingEntity wearer, EquipmentSlot slot, ItemStack stack) {
		// Empty slots are never reported as hidden.
		if (stack == null || stack.isEmpty()) {
			return false;
		}

		// Non-players follow the entity optimizer's rule instead of this feature's.
		if (!(wearer instanceof Player)) {
			// This delegation happens even when this feature is disabled, since current() is not
			// checked first.
			return EntityOptimizer.shouldHideArmor(wearer);
		}

		OverlayTweaks t = current();
		if (t == null) {
			return false;
		}

		boolean hide = switch (slot) {
			case HEAD -> t.hideHelmet.get();
			// An elytra in the chest slot stays visible even with chestplates hidden.
			case CHEST -> t.hideChestplate.get() && !stack.is(Items.ELYTRA);
			case LEGS -> t.hideLeggings.get();
			case FEET -> t.hideBoots.get();
			// Any other slot, such as the hands, is never hidden here.
			default -> false;
		};

		// With "Only me", only the local player's armour is hidden, even when the slot option is
		// on.
		return hide && (t.hideArmorOn.is("Everyone")
				|| wearer == Minecraft.getInstance().player);
	}

	public static boolean isStuckArrowsShown() {
		OverlayTweaks t = current();
		return t == null || t.stuckArrows.get();
	}

	// ──────────────────────────────────────────────
	//  Glass textures
	// ──────────────────────────────────────────────

	/** The glass mode the textures should have, with "+stained" when stained glass is included. */
	private static String currentGlassMode() {
		OverlayTweaks t = current();
		if (t == null || t.clearGlass.is("Off")) {
			// With clearing off, Render.frameGlass can still ask for "Frame only", without
			// "+stained", so only plain glass gets a frame.
			return Render.frameGlass ? "Frame only" : "Off";
		}

		// Produces values such as "Invisible+stained" or "Frame only".
		return t.clearGlass.get() + (t.clearStained.get() ? "+stained" : "");
	}

	/**
	 * True when the glass mode or the tripwire tint flag differs from what the textures were
	 * processed for.
	 */
	public static boolean glassNeedsReload() {
		// A change in either the glass mode or the tripwire flag makes a reload necessary.
		return !currentGlassMode().equals(lastGlassMode) || lastPackFlag != Render.tintTripwire;
	}

	public static void rememberGlassState() {
		// Records the wanted state as applied.
		lastGlassMode = currentGlassMode();
		lastPackFlag = Render.tintTripwire;
	}

	// ──────────────────────────────────────────────
	//  Tripwire tint
	// ──────────────────────────────────────────────

	private static volatile boolean lastPackFlag;

	/** Recolours every visible pixel to a red shade based on its brightness. */
	private static void tintImage(NativeImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int abgr = image.getPixel(x, y);
				// Pixels whose top byte is zero are skipped and stay fully transparent.
				int a = abgr >>> 24;
				if (a == 0) {
					continue;
				}

				// Weights the bytes at bits 16, 8 and 0 by 3, 6 and 1 out of 10; for example, a
				// pixel with all three at 255 gives 255.
				int luma = ((abgr >> 16 & 0xFF) * 3 + (abgr >> 8 & 0xFF) * 6 + (abgr & 0xFF)) / 10;
				// Maps brightness 0 to 90 and 255 to 255 in bits 16 to 23, while both low bytes
				// get 0 to 40, and the top byte is kept.
				int red = Math.min(255, 90 + luma * 165 / 255);
				int dim = luma * 40 / 255;
				image.setPixel(x, y, a << 24 | red << 16 | dim << 8 | dim);
			}
		}
	}

	/**
	 * Processes a decoded texture by path: tints the tripwire when enabled, and clears glass
	 * textures according to the glass mode.
	 */
	public static void processTexture(String path, NativeImage image) {
		if (path == null || image == null) {
			return;
		}

		if (path.equals("block/tripwire")) {
			// The flag is recorded when the texture is processed, so glassNeedsReload can compare
			// it with Render.tintTripwire later.
			lastPackFlag = Render.tintTripwire;
			if (lastPackFlag) {
				tintImage(image);
			}

			return;
		}

		// Paths without "glass", pane tops and tinted glass are never changed.
		if (!path.contains("glass") || path.contains("pane_top") || path.contains("tinted")) {
			return;
		}

		String mode = currentGlassMode();
		boolean ctm = path.contains("ctm/") && path.contains("/glass/");
		// Plain glass and standard connected glass are always candidates; a path such as
		// "block/red_stained_glass", or any other path under "ctm/" and "/glass/", counts as
		// stained.
		boolean accepted = path.equals("block/glass")
				|| (ctm && path.contains("/glass/standard/"));
		boolean stainedCase = !accepted
				&& ((path.startsWith("block/") && path.endsWith("_stained_glass")) || ctm);
		if (!accepted && !stainedCase) {
			return;
		}

		// The mode is recorded even when it is "Off", before deciding whether to change the
		// pixels.
		lastGlassMode = mode;
		// Stained candidates are changed only when the mode carries the "+stained" suffix.
		if (mode.equals("Off") || (stainedCase && !mode.endsWith("+stained"))) {
			return;
		}

		boolean frameOnly = mode.startsWith("Frame");

		int w = image.getWidth();
		int h = image.getHeight();
		// The frame band is a sixteenth of the width, at least 1: 1 pixel for a 16-wide texture
		// and 4 for a 64-wide one.
		int inset = Math.max(1, w / 16);
		// Frames of animated textures are stacked vertically, so rows are taken modulo the width.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// In frame-only mode, pixels within the band at any edge of each square frame are
				// kept; with w = 16 and h = 32, rows 0, 15, 16 and 31 survive in full.
				if (frameOnly && !(x >= inset && x < w - inset && y % w >= inset && y % w < w - inset)) {
					continue;
				}

				// Outside frame-only mode, every pixel is set to 0.
				image.setPixel(x, y, 0);
			}
		}
	}

	public static String getStatusText() {
		// Shows the last mode processed, plus a marker while a reload is running.
		return lastGlassMode + (reloading ? " (reloading)" : "");
	}

	/**
	 * Reloads the resource packs when the glass textures are out of date, while in a world and
	 * with no overlay open.
	 */
	public static void reloadIfNeeded(Minecraft client) {
		// Reloads only in a world, with no chat overlay open and no reload running, and only when
		// the state differs.
		if (!reloading && client.level != null && ChatOverlay.current() == null
				&& glassNeedsReload()) {
			reloading = true;
			// The state is saved before the reload, so checks made during the reload see no
			// difference and do not start another one.
			rememberGlassState();
			// whenComplete clears the flag whether the reload succeeds or fails.
			client.reloadResourcePacks().whenComplete((v, ex) -> reloading = false);
		}
	}
}

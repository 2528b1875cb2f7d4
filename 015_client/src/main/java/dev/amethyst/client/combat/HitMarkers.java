/*
 * Shows combat feedback marks around the crosshair. trackEntity, markArrowHit and onTridentSound
 * record events in static state that all instances share. tick confirms a tracked attack when the
 * target's field_6235 rises above the lowest value seen within 600 ms, then stamps lastHitTime and
 * counts the hit. render runs over the crosshair and draws at most one fading dot marker, then
 * stacks shield and flying marks for the entity in client.field_1692. render and onTridentSound do
 * nothing unless activeInstance finds an active registered module, and its settings choose what is
 * drawn.
 */
package dev.amethyst.client.combat;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.DrawContext;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_638;
import net.minecraft.class_7923;

public final class HitMarkers extends Module {
	public static final ModuleInfo HIT_MARKERS = new ModuleInfo("hit_markers", "Hit markers",
		"Marks around the crosshair: your hit, arrow or trident landed, the target is blocking or flying, your axe can break the shield.", ModuleCategory.PVP, false, false);

	private static final long HIT_WINDOW_MS = 300; // how long a hit stays on screen
	private static final long TRACK_TIMEOUT_MS = 600; // how long to watch a hit for a hurtTime pulse

	private final BooleanSetting hitLanded = addComponent(new BooleanSetting("hits", "Hit landed", true));
	private final BooleanSetting arrowsToggle = addComponent(new BooleanSetting("arrows", "Arrow hit a player", true));
	private final BooleanSetting tridentsToggle = addComponent(new BooleanSetting("tridents", "Thrown trident hit", true));
	private final BooleanSetting blockingToggle = addComponent(new BooleanSetting("blocking", "Target is blocking", true));
	private final BooleanSetting axeToggle = (BooleanSetting) addComponent(
		new BooleanSetting("axe", "Your axe can break the shield", true)).visibleIf(blockingToggle::booleanValue);
	private final ColorSetting hitColor = (ColorSetting) addComponent(
		new ColorSetting("hit_color", "Hit colour", 0xFFECE8E0)).visibleIf(hitLanded::booleanValue);
	private final BooleanSetting flyingToggle = addComponent(
		new BooleanSetting("flying", "Target is flying with an elytra", true));
	private final ColorSetting arrowColor = (ColorSetting) addComponent(
		new ColorSetting("arrow_color", "Arrow colour", 0xFFE3A24A)).visibleIf(arrowsToggle::booleanValue);
	private final ColorSetting tridentColor = (ColorSetting) addComponent(
		new ColorSetting("trident_color", "Trident colour", 0xFF5EC8C9)).visibleIf(tridentsToggle::booleanValue);
	// Tracked hit, confirmed by the entity's hurtTime pulsing (i.e. it actually took damage).
	private static int trackedEntityId = -1;
	/**
	 * Start of the current watch; tick drops the target once 600 ms have passed since this time,
	 * and a trackedEntityId of -1 means nothing is watched.
	 */
	private static long trackedSince;
	/**
	 * Baseline field_6235 value to beat; it is 0 for targets that are not class_1309.
	 */
	private static int trackedHurtTime;
	/**
	 * Set one window before zero so that current time minus this value is well over 300 ms and no
	 * marker shows before the first event.
	 */
	private static long lastHitTime = -HIT_WINDOW_MS;
	private static long lastArrowTime = -HIT_WINDOW_MS;
	private static long lastTridentTime = -HIT_WINDOW_MS;
	private static int hitCount;
	private static int tridentHitCount;

	public HitMarkers() {
		super(HIT_MARKERS);
	}

	/**
	 * Returns null when the registry has no entry, no existing module, or an inactive one, and
	 * callers treat null as switched off.
	 */
	private static HitMarkers activeInstance() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(HIT_MARKERS.id());
		return entry != null && entry.getExistingModule() instanceof HitMarkers markers && markers.isActive()
			? markers
			: null;
	}

	/** An entity was just attacked; watch for it to take damage (a real hit). */
	public static void trackEntity(class_1297 target) {
		// Replaces any earlier target, so only the most recent attack is watched.
		trackedEntityId = target.method_5628();
		trackedSince = System.currentTimeMillis();
		trackedHurtTime = target instanceof class_1309 living ? living.field_6235 : 0;
	}

	/** An arrow you shot landed on a player. */
	public static void markArrowHit() {
		lastArrowTime = System.currentTimeMillis();
	}

	/** A sound played at the given position; a trident hit near a trident you threw counts as a trident hit. */
	public static void onTridentSound(String sound, double x, double y, double z) {
		class_310 client = class_310.method_1551();
		// The sound id must match exactly, and a world and player must exist because the search
		// below needs both.
		if (!sound.equals("minecraft:item.trident.hit") || client.field_1687 == null || client.field_1724 == null
			|| activeInstance() == null) {
			return;
		}
		// A box 6 blocks on each side, centred on where the sound played.
		class_238 near = new class_238(x - 3, y - 3, z - 3, x + 3, y + 3, z + 3);
		// Keeps class_1676 entities whose method_24921 is the local player and whose registry path
		// is "trident".
		var shot = client.field_1687.method_8390(class_1676.class, near,
			e -> e.method_24921() == client.field_1724
				&& class_7923.field_41177.method_10221(e.method_5864()).method_12832().equals("trident"));
		// Several matching tridents in the box still count as one hit.
		if (!shot.isEmpty()) {
			lastTridentTime = System.currentTimeMillis();
			tridentHitCount++;
		}
	}

	/** Successful trident hits this session. */
	public static int getTridentHits() {
		return tridentHitCount;
	}

	@Override
	public void tick() {
		if (trackedEntityId < 0) {
			return;
		}
		long now = System.currentTimeMillis();
		class_638 world = class_310.method_1551().field_1687;
		class_1297 entity = world == null ? null : world.method_8469(trackedEntityId);
		// Gives up on a late or vanished target; for example, a target tracked at t=1000 is
		// dropped on the first tick after t=1600 or when the world no longer returns the id.
		if (now - trackedSince > TRACK_TIMEOUT_MS || entity == null) {
			trackedEntityId = -1;
			return;
		}
		// A rise means a fresh damage pulse; for example, the baseline decays to 2 and a new hit
		// sets it to 10, which counts once and clears the tracking.
		if (entity instanceof class_1309 living && living.field_6235 > trackedHurtTime) {
			// The hit registered damage.
			lastHitTime = now;
			hitCount++;
			trackedEntityId = -1;
			return;
		}
		if (entity instanceof class_1309 living) {
			// hurtTime counts down; keep the lowest value so a new pulse is seen.
			trackedHurtTime = Math.min(trackedHurtTime, living.field_6235);
		}
	}

	/** Confirmed hits this session. */
	public static int getHitCount() {
		return hitCount;
	}

	/** Drawn over the crosshair; only one hit marker shows at a time. */
	public static void render(DrawContext context) {
		HitMarkers self = activeInstance();
		class_310 client = class_310.method_1551();
		// Also skips drawing when method_31044().method_31034() is false or the HUD is hidden.
		if (self == null || client.field_1724 == null || !client.field_1690.method_31044().method_31034()
			|| ClientHooks.isHudHidden()) {
			return;
		}
		// Centre of the scaled screen, which all marks are offset from.
		int centerX = context.getScaledWidth() / 2;
		int centerY = context.getScaledHeight() / 2;
		long now = System.currentTimeMillis();
		// Because of the else-if chain, an arrow marker outranks a trident marker, which outranks
		// a plain hit, so only one is drawn.
		if (self.arrowsToggle.booleanValue() && now - lastArrowTime < HIT_WINDOW_MS) {
			drawDiagonalDots(context, centerX, centerY, fadeColor(self.arrowColor.intValue(), now - lastArrowTime));
		} else if (self.tridentsToggle.booleanValue() && now - lastTridentTime < HIT_WINDOW_MS) {
			drawDiagonalDots(context, centerX, centerY, fadeColor(self.tridentColor.intValue(), now - lastTridentTime));
		} else if (self.hitLanded.booleanValue() && now - lastHitTime < HIT_WINDOW_MS) {
			drawDiagonalDots(context, centerX, centerY, fadeColor(self.hitColor.intValue(), now - lastHitTime));
		}
		// The first under-crosshair mark starts 9 pixels below centre; the shield uses 10 pixels,
		// so with both shown the flying mark sits at centerY + 19.
		int stackY = centerY + 9;
		if (self.blockingToggle.booleanValue()
			&& client.field_1692 instanceof class_1309 target && target.method_6039()) {
			// Red when the player's method_6047 stack carries tag field_42612 and the axe option
			// is on, otherwise grey.
			boolean axeCanBreak = self.axeToggle.booleanValue()
				&& client.field_1724.method_6047().method_31573(class_3489.field_42612);
			drawShieldMark(context, centerX, stackY, axeCanBreak ? 0xFFEC5A52 : 0xFFC4C0B7);
			stackY += 10;
		}
		if (self.flyingToggle.booleanValue()
			&& client.field_1692 instanceof class_1309 flyer && flyer.method_6128()) {
			drawFlyingMark(context, centerX, stackY, 0xFFC4C0B7);
		}
	}

	/** Fades the alpha towards zero over the window. */
	private static int fadeColor(int color, long elapsed) {
		// Callers pass elapsed below 300, so remaining is in (0, 1]; for example, 150 ms gives 0.5
		// and alpha 0xFF becomes 127.
		float remaining = 1.0F - elapsed / (float) HIT_WINDOW_MS;
		// Only the alpha byte is scaled; the RGB bits are kept unchanged.
		return ((int) ((color >>> 24) * remaining)) << 24 | (color & 0xFFFFFF);
	}

	/** Four diagonal dashes around the crosshair: hit, arrow and trident markers. */
	private static void drawDiagonalDots(DrawContext context, int centerX, int centerY, int color) {
		// Offsets 4 to 6 put three pixels on each of four diagonals, which leaves a 3-pixel gap
		// around the centre.
		for (int offset = 4; offset <= 6; offset++) {
			context.fill(centerX - offset, centerY - offset, centerX - offset + 1, centerY - offset + 1, color);
			context.fill(centerX + offset, centerY - offset, centerX + offset + 1, centerY - offset + 1, color);
			context.fill(centerX - offset, centerY + offset, centerX - offset + 1, centerY + offset + 1, color);
			context.fill(centerX + offset, centerY + offset, centerX + offset + 1, centerY + offset + 1, color);
		}
	}

	/** Two small wings below the crosshair: the target is flying (gliding) with an elytra. */
	private static void drawFlyingMark(DrawContext context, int centerX, int centerY, int color) {
		for (int row = 0; row < 3; row++) {
			// Each wing shortens by a pixel per row: the left one spans centerX-6 to centerX-1 on
			// row 0 and centerX-4 to centerX-1 on row 2, and the right one mirrors it.
			context.fill(centerX - 6 + row, centerY + row, centerX - 1, centerY + row + 1, color);
			context.fill(centerX + 1, centerY + row, centerX + 6 - row, centerY + row + 1, color);
		}
	}

	/** A small shield below the crosshair: the target is blocking. */
	private static void drawShieldMark(DrawContext context, int centerX, int centerY, int color) {
		// The rows narrow from 7 to 5 to 3 to 1 pixels, so the shield is 8 pixels tall and fits
		// inside the 10-pixel step in render.
		context.fill(centerX - 3, centerY, centerX + 4, centerY + 4, color);
		context.fill(centerX - 2, centerY + 4, centerX + 3, centerY + 6, color);
		context.fill(centerX - 1, centerY + 6, centerX + 2, centerY + 7, color);
		context.fill(centerX, centerY + 7, centerX + 1, centerY + 8, color);
	}
}

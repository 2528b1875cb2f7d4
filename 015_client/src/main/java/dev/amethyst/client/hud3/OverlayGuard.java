/*
 * Draws the minimap HUD element and its waypoints in the world. tick samples block colours around
 * the player into a ChunkColorMap, works out cave mode, and handles the hotkeys and death
 * waypoints. renderContent redraws a cached map texture only when one of its inputs changes, then
 * layers radar dots, waypoint markers, the player arrow, frame and compass over it. renderContent
 * sets the frame fields (renderX/Z, the rot vectors and scale) at its start; toMapCoords and
 * drawCompass read them, so they only give right results after that setup. The static render
 * projects waypoints onto the screen through WorldProjector and reaches the settings via
 * getInstance, which yields null unless the module is enabled.
 */
package dev.amethyst.client.hud3;

import java.util.List;
import java.util.Locale;

import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.config.SettingTypes.SectionSetting;
import dev.amethyst.client.config.SettingTypes.StringSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.hud.HudRenderer;
import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.hud.WaypointScreen;
import dev.amethyst.client.map.ChunkColorMap;
import dev.amethyst.client.map.ServerLimits;
import dev.amethyst.client.map.WaypointUtil;
import dev.amethyst.client.map.WaypointUtil.Waypoint;
import dev.amethyst.client.map.WorldMap;
import dev.amethyst.client.map.WorldProjector;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.Draw;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1297;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

public final class OverlayGuard extends HudElement2 {
	/**
	 * getInstance and isBlocking look this module up in ModuleRegistry by this descriptor's id.
	 */
	public static final ModuleInfo descriptor = new ModuleInfo(
			"minimap",
			"Minimap",
			"Minimap with radar, cave mode and waypoints. B adds a waypoint, U lists them, [ and ] zoom.",
			ModuleCategory.HUD,
			false,
			false);

	/** Side length of the cached map textures in pixels */
	private static final int TEXTURE_SIZE = 512;
	/**
	 * Registered with the texture manager the first time updateMapTexture runs, and drawn by
	 * renderContent through its string form.
	 */
	private static final class_2960 MAP_TEXTURE_ID = class_2960.method_60655("amethyst", "minimap");
	/**
	 * Used only by the circular outline, which drawFrame redraws when size or colour changes.
	 */
	private static final class_2960 RING_TEXTURE_ID = class_2960.method_60655("amethyst", "minimap_ring");

	private final SectionSetting mapGroup = register(new SectionSetting("Map"));
	/**
	 * Besides the on-screen size in pixels, this value feeds getWidth, getHeight, the scan radius
	 * in tick and the texture size in renderContent.
	 */
	private final DoubleSetting sizeSetting = register(new DoubleSetting("size", "Size", 120, 60, 240, 5, ""));
	private final ChoiceSetting shapeSetting = register(new ChoiceSetting("shape", "Shape", "Square", "Square", "Circle"));
	private final BooleanSetting rotateSetting = register(new BooleanSetting("rotate", "Turn with you", false));
	/**
	 * Pixels per block. The zoom keys multiply or divide it by 1.25, clamped to this setting's
	 * 0.25 to 6 range.
	 */
	private final DoubleSetting zoomSetting = register(new DoubleSetting("zoom", "Zoom", 1.0, 0.25, 6.0, 0.25, "x"));
	/**
	 * Percent. It becomes a 0 to 255 texture alpha in updateMapTexture and sets the square backing
	 * strength in renderContent.
	 */
	private final DoubleSetting opacitySetting = register(new DoubleSetting("opacity", "Map opacity", 100, 20, 100, 5, "%"));
	private final BooleanSetting borderSetting = register(new BooleanSetting("border", "Outline", true));
	private final ColorSetting borderColorSetting = (ColorSetting) register(new ColorSetting("border_color", "Outline colour", 0xFF141418)).visibleIf(borderSetting::getValue);
	private final ChoiceSetting compassSetting = register(new ChoiceSetting("compass", "Compass letters", "N", "Off", "N", "All"));
	private final BooleanSetting chunkGridSetting = register(new BooleanSetting("chunk_grid", "Chunk grid", false));
	private final BooleanSetting coordsSetting = register(new BooleanSetting("coords", "Coordinates under the map", true));
	private final BooleanSetting biomeSetting = register(new BooleanSetting("biome", "Biome under the map", false));
	private final BooleanSetting overMenusSetting = register(new BooleanSetting("over_menus", "Show over menus", false));
	/**
	 * Normal caps the scan radius at 12 chunks, while Far and Maximum allow 32. Maximum also fills
	 * pixels the live cache lacks from WorldMap.
	 */
	private final ChoiceSetting rangeSetting = register(new ChoiceSetting("range", "View distance", "Normal", "Normal", "Far", "Maximum"));

	private final SectionSetting cavesGroup = register(new SectionSetting("Caves"));
	/**
	 * Read by isUnderground. Auto decides by height and ceiling, Always forces the cave view, and
	 * Off never uses it.
	 */
	private final ChoiceSetting caveModeSetting = register(new ChoiceSetting("cave_mode", "Cave mode", "Auto", "Auto", "Off", "Always"));
	private final ChoiceSetting caveLayerSetting = (ChoiceSetting) register(new ChoiceSetting("cave_layer", "Cave layer", "Your height", "Your height", "Fixed Y"))
			.visibleIf(() -> !caveModeSetting.matches("Off"));
	/**
	 * Used as the scan slice only while the player counts as underground and the layer is set to
	 * Fixed Y.
	 */
	private final DoubleSetting caveYSetting = (DoubleSetting) register(new DoubleSetting("cave_y", "Cave layer Y", 0, -64, 320, 1, ""))
			.visibleIf(() -> !caveModeSetting.matches("Off") && caveLayerSetting.matches("Fixed Y"));

	private final SectionSetting radarGroup = register(new SectionSetting("Radar"));
	private final BooleanSetting radarPlayersSetting = register(new BooleanSetting("radar_players", "Players", true));
	private final BooleanSetting playerHeadsSetting = (BooleanSetting) register(new BooleanSetting("player_heads", "Faces instead of dots", true)).visibleIf(radarPlayersSetting::getValue);
	private final BooleanSetting playerNamesSetting = (BooleanSetting) register(new BooleanSetting("player_names", "Player names", true)).visibleIf(radarPlayersSetting::getValue);
	private final BooleanSetting radarHostileSetting = register(new BooleanSetting("radar_hostile", "Hostile mobs", true));
	private final BooleanSetting radarPassiveSetting = register(new BooleanSetting("radar_passive", "Animals", false));
	private final BooleanSetting radarItemsSetting = register(new BooleanSetting("radar_items", "Items", false));

	private final SectionSetting waypointsGroup = register(new SectionSetting("Waypoints"));
	private final BooleanSetting waypointsMapSetting = register(new BooleanSetting("waypoints_map", "On the map", true));
	private final BooleanSetting waypointsWorldSetting = register(new BooleanSetting("waypoints_world", "In the world", true));
	private final BooleanSetting beamsSetting = (BooleanSetting) register(new BooleanSetting("beams", "Beams", true)).visibleIf(waypointsWorldSetting::getValue);
	private final ChoiceSetting labelsSetting = (ChoiceSetting) register(new ChoiceSetting("labels", "Names in the world", "When looking", "Always", "When looking", "Never"))
			.visibleIf(waypointsWorldSetting::getValue);
	/**
	 * The default 0 turns the cutoff off, because render only compares distances when this value
	 * is above 0.
	 */
	private final DoubleSetting maxDistanceSetting = (DoubleSetting) register(new DoubleSetting("max_distance", "Hide farther than", 0, 0, 10000, 250, " blocks (0 = never)"))
			.visibleIf(waypointsWorldSetting::getValue);
	private final BooleanSetting deathPointsSetting = register(new BooleanSetting("death_points", "Waypoint where you die", true));
	/**
	 * waypointDistance drops any waypoint whose scaleFor factor is not 1 unless this is on.
	 */
	private final BooleanSetting otherDimensionSetting = register(new BooleanSetting("other_dimension", "Overworld points in the Nether (8:1)", true));

	private final SectionSetting keysGroup = register(new SectionSetting("Keys"));
	/**
	 * Key names are handed to HeldKeys.isHeld each tick. The toggle key defaults to an empty name.
	 */
	private final StringSetting addKeySetting = register(new StringSetting("add_key", "Add waypoint", "key.keyboard.b"));
	private final StringSetting listKeySetting = register(new StringSetting("list_key", "Waypoint list", "key.keyboard.u"));
	private final StringSetting zoomInKeySetting = register(new StringSetting("zoom_in_key", "Zoom in", "key.keyboard.right.bracket"));
	private final StringSetting zoomOutKeySetting = register(new StringSetting("zoom_out_key", "Zoom out", "key.keyboard.left.bracket"));
	private final StringSetting toggleKeySetting = register(new StringSetting("toggle_key", "Show or hide the map", ""));

	private final ChunkColorMap chunkMapper = new ChunkColorMap().setListener((cx, cz, colors) -> {
		// Colours are stored in the world map cache only while the world map module is active.
		if (dev.amethyst.client.feature.WorldMap.getInstance() != null) WorldMap.putPixels(cx, cz, colors);
	});
	private final WorldProjector projector = new WorldProjector();
	/**
	 * Reset to false at the start of each tick and set only when the scan runs above ground. Read
	 * by isBlocking.
	 */
	private boolean aboveGround;

	private class_1043 mapTexture;
	private class_1043 ringTexture;
	private boolean hidden;
	private boolean wasDead;
	/**
	 * Held state from the previous tick, one slot per hotkey: 0 add, 1 list, 2 zoom in, 3 zoom
	 * out, 4 toggle. It lets keyJustPressed spot the press edge.
	 */
	private final boolean[] keyHeld = new boolean[5];
	/**
	 * renderContent shows the zoom label for 1500 ms after this time.
	 */
	private long lastZoomTime;

	// Map frame state, captured in render() and shared by the map, radar, waypoints and compass
	private double renderX;
	private double renderZ;
	/**
	 * toMapCoords turns a world offset (dx, dz) into screen x = dx*rotMx + dz*rotMy and screen y =
	 * -(dx*rotNx + dz*rotNy). For yaw 180 these become rotMx 1, rotMy 0, rotNx 0, rotNy -1, so
	 * screen (x, y) equals (dx, dz) and north (-z) points up.
	 */
	private double rotMx;
	private double rotMy;
	private double rotNx;
	private double rotNy;
	/**
	 * Pixels per block for this frame, copied from the zoom setting.
	 */
	private double scale;

	// Cache key for the map texture
	private double lastCenterX = Double.NaN;
	private double lastCenterZ = Double.NaN;
	private double lastScale;
	private int lastChunkVersion = -1;
	private int lastSize;
	private int lastOpacity = -1;
	private float lastSky;
	private boolean lastMaximum;
	private boolean lastRound;
	private boolean lastGrid;
	/**
	 * Holds "size:colour" of the last ring drawn, e.g. "120:-15461352".
	 */
	private String lastRingKey = "";

	/**
	 * Read through rebuildCount. It grows by one on each map redraw.
	 */
	private int version;

	/**
	 * Returns the setting with its own type, so each field keeps its exact setting class.
	 */
	private <S extends Setting<?>> S register(S setting) {
		return addComponent(setting);
	}

	public OverlayGuard() {
		super(descriptor, Anchor.TOP_RIGHT, -4, 4);
		// The map draws its own backing and outline, so these inherited components are dropped.
		// The text colour is moved next to the info-line options it affects.
		removeComponents(backgroundSetting, backgroundColor, shadow, brackets, bracketColor);
		moveComponentAfter(textColor, biomeSetting);
	}

	/** Whether the minimap is active and currently shows the surface rather than a cave layer */
	public static boolean isBlocking() {
		OverlayGuard hud = getInstance();
		return hud != null && hud.aboveGround;
	}

	public static OverlayGuard getInstance() {
		ModuleRegistry.Entry slot = ModuleRegistry.getEntry(descriptor.getId());
		// A disabled module reads as absent, so static callers such as isBlocking return false.
		return slot == null || slot.getExistingModule() == null || !slot.getExistingModule().isEnabled() ? null : (OverlayGuard) slot.getExistingModule();
	}

	/** Increases every time the map texture is redrawn */
	public int rebuildCount() {
		return version;
	}

	@Override
	public void tick() {
		class_310 client = class_310.method_1551();
		class_746 player = client.field_1724;

		// Without a player or world the colour cache is emptied, so scanning restarts from nothing
		// in the next world.
		if (player == null || client.field_1687 == null) {
			chunkMapper.clear();
			return;
		}

		// A temporary waypoint goes once the player reaches it.
		WaypointUtil.markReached(player.method_23317(), player.method_23321());

		// While the server turns the map off, only the scan stops: waypoints still work.
		aboveGround = false;
		if (ServerLimits.isMinimapAllowed()) {
			// Sample radius in chunks: whole square map plus the rotation diagonal; Far and Maximum
			// scan up to 32 chunks out.
			int diagonal = (int) Math.ceil(sizeSetting.getValue() * 1.42 / zoomSetting.getValue());
			// Example: size 120 at zoom 1 gives ceil(170.4) = 171 pixels of diagonal, so 171/32 +
			// 2 = 7 chunks. At zoom 0.25 the same gives 682/32 + 2 = 23, which Normal caps to 12.
			int radius = Math.min(rangeSetting.matches("Normal") ? 12 : 32, diagonal / 32 + 2);
			boolean underground = isUnderground(client);
			aboveGround = !underground;
			// Underground with Fixed Y uses the chosen layer. In every other case the slice is the
			// player's own block Y.
			int slice = underground && caveLayerSetting.matches("Fixed Y") ? caveYSetting.roundedValue() : player.method_31478();
			chunkMapper.update(client.field_1687, player.method_31477(), slice, player.method_31479(), underground, radius,
					underground ? 3 : 8);
		}
		// Hotkeys are read only while no screen is open. keyHeld is therefore not updated while a
		// screen is shown.
		if (ClientHooks.getCurrentScreen() == null) {
			// The add key wins over the list key when both fire in the same tick.
			if (keyJustPressed(0, addKeySetting)) {
				ClientHooks.setScreen(WaypointScreen.openAt(null, player.method_31477(), player.method_31478(), player.method_31479()));
			} else if (keyJustPressed(1, listKeySetting)) {
				ClientHooks.setScreen(new WaypointScreen(null));
			}

			if (keyJustPressed(2, zoomInKeySetting)) {
				// Example: 1.0 becomes 1.25 and then 1.5625. At 6.0 it stays at the maximum.
				zoomSetting.setValue(Math.min(zoomSetting.max, zoomSetting.getValue() * 1.25));
				lastZoomTime = System.currentTimeMillis();
			}
			if (keyJustPressed(3, zoomOutKeySetting)) {
				// Example: 1.0 becomes 0.8 and then 0.64. It stops at the 0.25 minimum.
				zoomSetting.setValue(Math.max(zoomSetting.min, zoomSetting.getValue() / 1.25));
				lastZoomTime = System.currentTimeMillis();
			}
			if (keyJustPressed(4, toggleKeySetting)) hidden = !hidden;
		}

		boolean dead = player.method_29504();
		// Only the tick where the player goes from alive to dead adds a point, so each death makes
		// one waypoint.
		if (dead && !wasDead && deathPointsSetting.getValue()) {
			WaypointUtil.addDeathWaypoint(player.method_31477(), player.method_31478(), player.method_31479());
		}
		wasDead = dead;
	}

	/**
	 * Reports true only on the first tick a key is down. Each index must belong to exactly one
	 * key, or two keys would overwrite each other's state.
	 */
	private boolean keyJustPressed(int index, StringSetting setting) {
		boolean down = HeldKeys.isHeld(setting.getValue());
		boolean justPressed = down && !keyHeld[index];
		keyHeld[index] = down;
		return justPressed;
	}

	/**
	 * Off, or the server forbidding cave mode, always yields the surface view. Always, or a
	 * dimension with a ceiling, yields the cave view. Auto otherwise compares the player's Y with
	 * the top of the heightmap column.
	 */
	private boolean isUnderground(class_310 client) {
		boolean ceiling = client.field_1687.method_8597().comp_643();
		if (caveModeSetting.matches("Off") || !ServerLimits.isCaveModeAllowed(ceiling)) return false;
		if (caveModeSetting.matches("Always") || ceiling) return true;
		class_746 player = client.field_1724;
		int surface = client.field_1687.method_8624(class_2902.class_2903.field_13197, player.method_31477(), player.method_31479());
		// Example: with the surface at 70, Y 65 is underground (65 < 66) and Y 66 is not.
		return player.method_31478() < surface - 4;
	}

	private int countInfoLines() {
		return (coordsSetting.getValue() ? 1 : 0) + (biomeSetting.getValue() ? 1 : 0);
	}

	@Override
	public int getWidth() {
		return sizeSetting.roundedValue();
	}

	@Override
	public int getHeight() {
		// Info lines sit 3 px below the map at 10 px each. Size 120 with both coordinates and
		// biome gives 120 + 3 + 20 = 143.
		return sizeSetting.roundedValue() + (countInfoLines() > 0 ? 3 + countInfoLines() * 10 : 0);
	}

	/** Map brightness under the sky: 1 by day and under a ceiling, down to 0.25 at midnight. */
	public float skyDarkness() {
		class_638 world = class_310.method_1551().field_1687;
		// Under the sky the result is 1 minus value/11 × 0.75, so a value of 0 gives 1 and 11
		// gives 0.25. A missing world or a ceiling dimension gives 1.
		return world == null || world.method_8597().comp_643() ? 1f : 1f - world.method_8594() / 11f * 0.75f;
	}

	/** Drawn over open screens when set. */
	@Override
	public boolean drawsOverScreens() {
		return overMenusSetting.getValue();
	}

	@Override
	public void renderContent(DrawContext context, boolean editor) {
		class_310 client = class_310.method_1551();
		int size = sizeSetting.roundedValue();
		boolean circle = shapeSetting.matches("Circle");

		// The editor always draws, even when hidden or when the server turns the map off, so the
		// element can still be placed.
		if ((hidden || !ServerLimits.isMinimapAllowed()) && !editor) return;

		class_746 player = client.field_1724;

		// Without a world, a placeholder panel with a label is drawn in the map's shape.
		if (player == null || client.field_1687 == null) {
			Draw.fillRounded(context, 0, 0, size, size, circle ? size / 2f : 4f, 0xC00E0F12);
			String label = ServerLimits.isMinimapAllowed() ? "Minimap" : "Off on this server";
			context.drawString(label, (size - context.getTextWidth(label)) / 2, size / 2 - 4, 0xFFECE8E0, false);
			return;
		}

		float tickDelta = HudRenderer.scale;
		renderX = class_3532.method_16436(tickDelta, player.field_6014, player.method_23317());
		renderZ = class_3532.method_16436(tickDelta, player.field_5969, player.method_23321());
		// A fixed 180 gives the north-up frame described at rotMx. With rotation on, the player's
		// heading drives the vectors.
		float yaw = rotateSetting.getValue() ? player.method_5705(tickDelta) : 180f;

		double angle = Math.toRadians(yaw);
		rotNx = -Math.sin(angle);
		rotNy = Math.cos(angle);
		rotMx = -Math.cos(angle);
		rotMy = -Math.sin(angle);
		scale = zoomSetting.getValue();

		double center = size / 2.0;
		// A turning square map needs its diagonal covered. Size 120 gives ceil(170.4) + 2 = 173,
		// otherwise 122. A circle hides the corners, so it needs no diagonal.
		int texRemaining = rotateSetting.getValue() && !circle ? (int) Math.ceil(size * 1.42) + 2 : size + 2;
		int texSize = Math.min(TEXTURE_SIZE, texRemaining);

		// Snap the texture centre to the pixel grid of the current zoom
		double centerX = Math.floor(renderX * scale) / scale;
		double centerZ = Math.floor(renderZ * scale) / scale;
		updateMapTexture(texSize, size, circle, centerX, centerZ);

		// A circle gets colour 0 here because its texture carries its own dark fill. A square gets
		// a dark backing at 80% of the opacity.
		Draw.fillRounded(context, 0, 0, size, size, circle ? size / 2f : 0f, circle ? 0 : Draw.withAlpha(0xFF0E0F12, opacitySetting.getValue() / 100.0 * 0.8));

		// The texture can be larger than the frame when rotated, so it is clipped to the map
		// square.
		context.enableScissor(0, 0, size, size);
		context.push();
		context.translate((float) center, (float) center);
		// Turn the map so the player's heading points up
		if (rotateSetting.getValue()) context.rotate(180f - yaw);
		// The texture centre moves only in whole pixels. This residual shift of at most one pixel
		// (e.g. renderX 10.3 at scale 2 gives centre 10.0 and -0.6 px) keeps motion smooth between
		// redraws.
		context.translate((float) ((centerX - renderX) * scale), (float) ((centerZ - renderZ) * scale));
		context.drawTexture(MAP_TEXTURE_ID.toString(), -texSize / 2, -texSize / 2, texSize, texSize, 0f, 0f, texSize, texSize, 512, 512);
		context.pop();

		// Overlays below are not clipped; the radar keeps dots inside with the shape test
		context.disableScissor();

		// When the radar is not allowed, non-players are skipped here and players at the next
		// check, so no entity dots are drawn at all.
		boolean multiplayer = ServerLimits.isRadarAllowed();
		for (class_1297 entity : client.field_1687.method_18112()) {
			if (entity == player || !multiplayer && !(entity instanceof class_1657)) continue;

			int color;
			if (entity instanceof class_1657) {
				if (!radarPlayersSetting.getValue() || !multiplayer) continue;
				color = 0xFFFFFFFF;
			} else if (entity instanceof class_1569) {
				if (!radarHostileSetting.getValue()) continue;
				color = 0xFFEC5A52;
			} else if (entity instanceof class_1429) {
				if (!radarPassiveSetting.getValue()) continue;
				color = 0xFF46C784;
			} else if (entity instanceof class_1542) {
				if (!radarItemsSetting.getValue()) continue;
				color = 0xFFF0E05B;
			} else {
				continue;
			}

			double ex = class_3532.method_16436(tickDelta, entity.field_6014, entity.method_23317());
			double ez = class_3532.method_16436(tickDelta, entity.field_5969, entity.method_23321());
			double[] screen = toMapCoords(ex, ez);

			// The 3 px margin keeps dots inside the frame, since these overlays are not clipped.
			if (!isInsideShape(screen[0], screen[1], center, circle, 3)) continue;

			// Entities more than 4 blocks below the player are darkened 45% toward black.
			if (entity.method_23318() - player.method_23318() < -4) color = Draw.blend(color, 0xFF000000, 0.45f);

			context.push();
			context.translate((float) (center + screen[0]), (float) (center + screen[1]));

			if (entity instanceof class_742 head && playerHeadsSetting.getValue()) {
				context.fill(-4, -4, 4, 4, 0xC0000000);
				context.drawPlayerFace(head.method_52814(), -3, -3, 6);
			} else {
				// Players without faces get a 4 px dot and other entities a 2 px dot, each with a
				// 1 px dark rim.
				int dot = entity instanceof class_1657 ? 2 : 1;
				context.fill(-dot - 1, -dot - 1, dot + 1, dot + 1, 0xC0000000);
				context.fill(-dot, -dot, dot, dot, color);
			}

			if (entity instanceof class_1657 && playerNamesSetting.getValue()) {
				String name = entity.method_5477().getString();
				// Names go 5 px below the marker at half scale.
				context.translate(0f, 5f);
				context.scale(0.5f);
				context.drawString(name, -context.getTextWidth(name) / 2, 0, 0xFFFFFFFF, true);
			}
			context.pop();
		}

		// Waypoints on the map
		if (waypointsMapSetting.getValue()) {
			String dimension = WaypointUtil.getDimension();

			for (Waypoint waypoint : WaypointUtil.getWaypoints()) {
				double dimScale = waypointDistance(waypoint, dimension);
				// A factor of 0 from waypointDistance means the point is not shown in this
				// dimension.
				if (!waypoint.visible || dimScale == 0) continue;
				// Adding 0.5 puts the marker on the centre of the block.
				double[] screen = toMapCoords(waypoint.x * dimScale + 0.5, waypoint.z * dimScale + 0.5);
				// Waypoints off the map are pinned 6 px inside the border, so they still show
				// their direction.
				clampToEdge(screen, center, circle, 6);

				context.push();
				context.translate((float) (center + screen[0]), (float) (center + screen[1]));
				drawWaypointMarker(context, waypoint, 0, 0, 1f);
				context.pop();
			}
		}

		// Own arrow: fixed when the map turns with the player, otherwise turned to the player's yaw
		context.push();
		context.translate((float) center, (float) center);
		// A turning map already puts the heading up, so the arrow stays fixed. Otherwise the arrow
		// turns by yaw + 180.
		context.rotate(rotateSetting.getValue() ? 0f : player.method_5705(tickDelta) + 180f);
		context.drawIcon("arrow", -5, -5, 10, 0xFFFFFFFF);
		context.pop();

		drawFrame(context, size, center, circle);
		drawCompass(context, center, circle, yaw);

		if (System.currentTimeMillis() - lastZoomTime < 1500) {
			// Example: 1.00 becomes "1.0x", while 1.25 stays "1.25x" and 1.50 stays "1.50x".
			String zoom = String.format(Locale.ROOT, "%.2fx", zoomSetting.getValue()).replace(".00x", ".0x");
			int zoomWidth = context.getTextWidth(zoom);
			context.fill((int) center - zoomWidth / 2 - 3, size - 14, (int) center + zoomWidth / 2 + 3, size - 3, 0xA0000000);
			context.drawString(zoom, (int) center - zoomWidth / 2, size - 12, 0xFFFFFFFF, false);
		}

		// Must match the spacing used by getHeight: start 3 px below the map, then 10 px per line.
		int infoY = size + 3;

		if (coordsSetting.getValue()) {
			String coords = player.method_31477() + ", " + player.method_31478() + ", " + player.method_31479();
			context.drawString(coords, (size - context.getTextWidth(coords)) / 2, infoY, textColor.getValue(), true);
			infoY += 10;
		}

		if (biomeSetting.getValue()) {
			// The biome's registry key path is title-cased. A biome without a key shows an empty
			// line.
			String biome = client.field_1687.method_23753(player.method_24515()).method_40230()
					.map(entry -> toTitleCase(entry.method_29177().method_12832())).orElse("");
			context.drawString(biome, (size - context.getTextWidth(biome)) / 2, infoY, textColor.getValue(), true);
		}
	}

	/**
	 * A circle uses a ring texture that is redrawn only when the size or colour key changes. A
	 * square uses two outlines, the inner one 35% darker.
	 */
	private void drawFrame(DrawContext context, int size, double center, boolean circle) {
		if (!borderSetting.getValue()) return;

		int color = borderColorSetting.getValue();

		if (circle) {
			String key = size + ":" + color;
			if (!key.equals(lastRingKey) || ringTexture == null) {
				lastRingKey = key;
				updateRingTexture(size, color);
			}

			context.drawTexture(RING_TEXTURE_ID.toString(), 0, 0, size, size, 0f, 0f, size, size, 512, 512);
		} else {
			Draw.drawOutline(context, 0, 0, size, size, color);
			Draw.drawOutline(context, 1, 1, size - 2, size - 2, Draw.blend(color, 0xFF000000, 0.35f));
		}
	}

	/**
	 * Each letter's world bearing (north is -z) goes through the same rotation as toMapCoords,
	 * without scale, giving a unit direction from the map centre.
	 */
	private void drawCompass(DrawContext context, double center, boolean circle, float yaw) {
		if (compassSetting.matches("Off")) return;

		String[] labels = {"N", "E", "S", "W"};
		double[][] bearings = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
		// "N" draws only the first entry, north.
		int count = compassSetting.matches("All") ? 4 : 1;

		for (int i = 0; i < count; i++) {
			double mx = bearings[i][0], mz = bearings[i][1];
			double sx = mx * rotMx + mz * rotMy;
			// Example on a north-up map: N (0, -1) gives sx 0 and sy -(-1 × -1) = -1, so the
			// letter sits at the top.
			double sy = -(mx * rotNx + mz * rotNy);
			double orad = center - 6;

			// On a circle the angle stays, so the letters sit along the rim; a square pushes them to its edge
			if (!circle) {
				// Dividing by the larger component moves the point onto the square's edge. A
				// diagonal (0.71, 0.71) becomes the corner (1, 1).
				double len = Math.max(Math.abs(sx), Math.abs(sy));
				sx /= len;
				sy /= len;
			}

			int cx = (int) Math.round(center + sx * orad);
			int cy = (int) Math.round(center + sy * orad);

			context.fill(cx - 4, cy - 5, cx + 5, cy + 5, 0xA0000000);
			// North is drawn in red and the other letters in white.
			context.drawString(labels[i], cx - context.getTextWidth(labels[i]) / 2 + 1, cy - 3, i == 0 ? 0xFFFF6B5F : 0xFFFFFFFF, false);
		}
	}

	/// Texture work

	private void updateMapTexture(int texSize, int displaySize, boolean circle, double centerX, double centerZ) {
		int alpha = (int) Math.round(opacitySetting.getValue() / 100.0 * 255);
		boolean grid = chunkGridSetting.getValue();
		float sky = skyDarkness();
		boolean maximum = rangeSetting.matches("Maximum");

		if (mapTexture != null && centerX == lastCenterX && centerZ == lastCenterZ
				&& chunkMapper.getVersion() == lastChunkVersion && texSize == lastSize && scale == lastScale
				&& circle == lastRound && alpha == lastOpacity && grid == lastGrid && sky == lastSky && maximum == lastMaximum) {
			return;
		}

		lastCenterX = centerX;
		lastCenterZ = centerZ;
		lastChunkVersion = chunkMapper.getVersion();
		lastSize = texSize;
		lastScale = scale;
		lastRound = circle;
		lastOpacity = alpha;
		lastGrid = grid;
		lastSky = sky;
		lastMaximum = maximum;
		version++;

		if (mapTexture == null) {
			mapTexture = new class_1043(() -> "Amethyst minimap", TEXTURE_SIZE, TEXTURE_SIZE, true);
			class_310.method_1551().method_1531().method_4616(MAP_TEXTURE_ID, mapTexture);
		}

		class_1011 image = mapTexture.method_4525();
		if (image == null) return;

		double half = texSize / 2.0;
		double inscribed = displaySize / 2.0 - 1;
		// A pixel's world offset is its offset from the texture centre divided by scale. At scale
		// 2, a pixel 3.5 px from the centre lies 1.75 blocks away.
		double invScale = 1 / scale;

		for (int py = 0; py < texSize; py++) {
			for (int px = 0; px < texSize; px++) {
				double dx = px + 0.5 - half;
				double dz = py + 0.5 - half;

				int pixelAlpha = alpha;
				if (circle) {
					// inscribed is the visible radius. For display size 120 it is 59, so a pixel
					// centre at distance 59.2 gets coverage 0.3, i.e. 30% alpha, and one beyond
					// 59.5 is cleared.
					double coverage = inscribed - Math.sqrt(dx * dx + dz * dz) + 0.5;
					if (coverage <= 0) { image.method_61941(px, py, 0); continue; }
					if (coverage < 1) pixelAlpha *= coverage; // anti-aliased edge
				}

				int worldX = class_3532.method_15357(centerX + dx * invScale);
				int worldZ = class_3532.method_15357(centerZ + dz * invScale);
				int color = chunkMapper.getColor(worldX, worldZ);
				// Maximum fills what the live cache lacks from the recorded world map.
				if (color == 0 && maximum) color = WorldMap.getPixel(worldX, worldZ);

				if (color == 0) {
					// Blocks with no colour get a half-alpha dark fill on a circle, which has no
					// backing. On a square they are left transparent.
					image.method_61941(px, py, circle ? (pixelAlpha / 2) << 24 | 0x0E0F12 : 0);
					continue;
				}

				// Grid lines appear only at zoom 0.5 or more (invScale ≤ 2). & 15 marks the first
				// block of each chunk, negative coordinates too: -16 & 15 is 0.
				if (grid && invScale <= 2 && (worldX & 15) == 0 || grid && invScale <= 2 && (worldZ & 15) == 0) {
					color = Draw.blend(color, 0xFF000000, 0.25);
				}

				// Darkens toward black by 1 - sky, keeps the RGB and puts the edge-adjusted alpha
				// on top.
				image.method_61941(px, py, pixelAlpha << 24 | Draw.blend(color, 0xFF000000, 1 - sky) & 0xFFFFFF);
			}
		}

		mapTexture.method_4524();
	}

	/**
	 * Draws a 2 px band just inside the edge: coverage is the nearer of the distances to the outer
	 * and inner radius, plus 0.5. Size 120 gives outer 60 and inner 58. Radius 59.5 is fully
	 * covered in the main colour, and radius 58.7 gets the darker shade.
	 */
	private void updateRingTexture(int size, int color) {
		if (ringTexture == null) {
			ringTexture = new class_1043(() -> "Amethyst minimap ring", TEXTURE_SIZE, TEXTURE_SIZE, true);
			class_310.method_1551().method_1531().method_4616(RING_TEXTURE_ID, ringTexture);
		}

		class_1011 image = ringTexture.method_4525();
		if (image == null) return;

		double center = size / 2.0;
		double outer = size / 2.0;
		double inner = outer - 2;
		int rgb = color & 0xFFFFFF;
		int alpha = color >>> 24;
		int shade = Draw.blend(color, 0xFF000000, 0.35f) & 0xFFFFFF;

		for (int py = 0; py < size; py++) {
			for (int px = 0; px < size; px++) {
				double radius = Math.hypot(px + 0.5 - center, py + 0.5 - center);
				double coverage = Math.min(outer - radius + 0.5, radius - inner + 0.5);

				if (coverage <= 0) image.method_61941(px, py, 0);
				else image.method_61941(px, py, ((int) (alpha * Math.min(1, coverage))) << 24 | (radius < inner + 1 ? shade : rgb));
			}
		}

		ringTexture.method_4524();
	}

	/**
	 * Example: "dark_forest" becomes "Dark Forest". Empty pieces from repeated underscores are
	 * skipped.
	 */
	private static String toTitleCase(String key) {
		StringBuilder string = new StringBuilder();

		for (String word : key.split("_")) {
			if (!word.isEmpty()) {
				string.append(string.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}

		return string.toString();
	}

	/// Waypoints

	private double[] toMapCoords(double wx, double wz) {
		double dx = wx - renderX;
		double dz = wz - renderZ;
		return new double[]{(dx * rotMx + dz * rotMy) * scale, -(dx * rotNx + dz * rotNy) * scale};
	}

	/**
	 * radius is the map's half-size in pixels. A circle uses a radial test and a square checks
	 * each axis, both shrunk by margin.
	 */
	private static boolean isInsideShape(double x, double y, double radius, boolean circle, double margin) {
		double limit = radius - margin;
		return circle ? x * x + y * y <= limit * limit : Math.abs(x) <= limit && Math.abs(y) <= limit;
	}

	/**
	 * Changes the array in place and only when the point lies beyond the limit. Example: square
	 * limit 54 and point (108, 27) give length 108, so the point becomes (54, 13.5).
	 */
	private static void clampToEdge(double[] point, double radius, boolean circle, double margin) {
		double limit = radius - margin;

		if (circle) {
			double distance = Math.hypot(point[0], point[1]);
			if (distance > limit) { point[0] = point[0] / distance * limit; point[1] = point[1] / distance * limit; }
		} else {
			double length = Math.max(Math.abs(point[0]), Math.abs(point[1]));
			if (length > limit) { point[0] = point[0] / length * limit; point[1] = point[1] / length * limit; }
		}
	}

	/** Waypoints render only in their own dimension unless the Nether conversion is on */
	private double waypointDistance(Waypoint waypoint, String dimension) {
		double scale = WaypointUtil.scaleFor(waypoint, dimension);
		// Returns the scaleFor factor, or 0 meaning skip. A factor of exactly 1 is always kept.
		return scale == 1 || otherDimensionSetting.getValue() ? scale : 0;
	}

	/** Draws the round coloured marker with its initials */
	public static void drawWaypointMarker(DrawContext context, Waypoint waypoint, int x, int y, float scale) {
		int color = waypoint.getColor();
		// Brightness with weights 0.3, 0.6 and 0.1. White gives 255, so black text is used. Pure
		// red gives 76, so white text is used.
		int luma = ((color >> 16 & 0xFF) * 3 + (color >> 8 & 0xFF) * 6 + (color & 0xFF)) / 10;

		context.push();
		context.translate(x, y);
		context.scale(scale);
		Draw.fillRoundedOutlined(context, -5, -5, 10, 10, 2f, color, 0xFF000000);

		// At most two initials fit on the 10 px marker, drawn at half scale.
		String initials = waypoint.initials.length() > 2 ? waypoint.initials.substring(0, 2) : waypoint.initials;

		context.push();
		context.scale(0.5f);
		context.drawString(initials, -context.getTextWidth(initials) / 2, -4, luma > 140 ? 0xFF000000 : 0xFFFFFFFF, false);
		context.pop();

		context.pop();
	}

	/** Draws world-placed waypoint markers and beams */
	public static void render(DrawContext context) {
		OverlayGuard hud = getInstance();
		class_310 client = class_310.method_1551();

		if (hud == null || !hud.waypointsWorldSetting.getValue() || client.field_1724 == null
				|| client.field_1687 == null || hud.hidden || !ServerLimits.isMinimapAllowed()) {
			return;
		}

		List<Waypoint> waypoints = WaypointUtil.getWaypoints();
		if (waypoints.isEmpty()) return;

		// The projector is sized to the current scaled screen on every call before any point is
		// projected.
		WorldProjector projector = hud.projector.configure(context.getScaledWidth(), context.getScaledHeight());
		String dimension = WaypointUtil.getDimension();
		double maxDistance = hud.maxDistanceSetting.getValue();
		int centerX = context.getScaledWidth() / 2;
		int centerY = context.getScaledHeight() / 2;

		for (Waypoint waypoint : waypoints) {
			double scale = hud.waypointDistance(waypoint, dimension);
			if (!waypoint.visible || scale == 0) continue;

			double wx = waypoint.x * scale + 0.5;
			double wz = waypoint.z * scale + 0.5;
			// Markers float 1.2 blocks above the waypoint, while the beam starts at its base Y.
			double wy = waypoint.y + 1.2;
			double distance = projector.distanceTo(wx, wy, wz);
			if (maxDistance > 0 && distance > maxDistance) continue;

			// Beams are skipped within 4 blocks.
			if (hud.beamsSetting.getValue() && distance > 4) {
				drawBeam(context, projector, wx, waypoint.y, wz, waypoint.getColor());
			}

			double[] screen = projector.project(wx, wy, wz);
			// A null projection means the point cannot be placed on screen, so no marker or label
			// is drawn for it.
			if (screen == null) continue;

			int sx = (int) Math.round(screen[0]);
			int sy = (int) Math.round(screen[1]);
			drawWaypointMarker(context, waypoint, sx, sy, 1.4f);

			// "When looking" shows the name only while the marker is within 40 px of the screen
			// centre on both axes.
			boolean near = Math.abs(sx - centerX) < 40 && Math.abs(sy - centerY) < 40;

			if (hud.labelsSetting.matches("Always") || hud.labelsSetting.matches("When looking") && near) {
				// Example: a waypoint named Home at 123.4 blocks reads "Home  123m".
				String label = waypoint.name + "  " + String.format(Locale.ROOT, "%.0fm", distance);
				int labelWidth = context.getTextWidth(label);
				context.fill(sx - labelWidth / 2 - 2, sy + 9, sx + labelWidth / 2 + 2, sy + 19, 0x90000000);
				context.drawString(label, sx - labelWidth / 2, sy + 10, 0xFFFFFFFF, false);
			} else {
				String distanceLabel = String.format(Locale.ROOT, "%.0fm", distance);
				context.drawString(distanceLabel, sx - context.getTextWidth(distanceLabel) / 2, sy + 9, 0xFFFFFFFF, true);
			}
		}
	}

	/** Vertical translucent column above a waypoint, thinner with distance */
	private static void drawBeam(DrawContext context, WorldProjector projector, double x, double bottomY, double z, int color) {
		// The beam uses the waypoint's RGB at a fixed alpha of 0x50.
		int argb = 0x50000000 | color & 0xFFFFFF;
		double[] last = null;

		// 25 samples, 12 blocks apart, make a column 288 blocks tall. Each pair of adjacent
		// visible samples gives one rectangle.
		for (int i = 0; i <= 24; i++) {
			double[] point = projector.project(x, bottomY + i * 12, z);

			// Each piece is cut to the screen with a 20 px margin, so far-off points stay in range.
			double[] piece = point != null && last != null ? clipBeam(last[0], last[1], point[0], point[1],
					-20, -20, context.getScaledWidth() + 20, context.getScaledHeight() + 20) : null;
			if (piece != null) {
				// Width is 60 over the third projected component, held between 1 and 6 px. A value
				// of 20 gives 3 px.
				double width = Math.max(1, Math.min(6, 60 / Math.max(1, point[2])));
				int left = (int) Math.round(Math.min(piece[0], piece[2]) - width / 2);
				int right = (int) Math.round(Math.max(piece[0], piece[2]) + width / 2);
				int top = (int) Math.round(Math.min(piece[1], piece[3]));
				int bottom = (int) Math.round(Math.max(piece[1], piece[3]));
				if (bottom > top) context.fill(left, top, right, bottom, argb);
			}

			last = point;
		}
	}

	/**
	 * Cuts the segment (x0, y0)-(x1, y1) to the box; returns {x0, y0, x1, y1} of the part inside,
	 * or null when none is.
	 */
	public static double[] clipBeam(double x0, double y0, double x1, double y1, double minX, double minY, double maxX, double maxY) {
		// Example: (-40, 10) to (60, 10) in a box from -20 to 100. For the left edge p = -100 and
		// q = -20, so from becomes 0.2. For the right edge p = 100 and q = 140, so to stays 1. The
		// result is (-20, 10, 60, 10).
		double dx = x1 - x0, dy = y1 - y0, from = 0, to = 1;
		double[] p = {-dx, dx, -dy, dy};
		double[] q = {x0 - minX, maxX - x0, y0 - minY, maxY - y0};
		for (int i = 0; i < 4; i++) {
			// Liang-Barsky: each edge narrows the kept range of the segment parameter.
			if (p[i] == 0) {
				// A segment parallel to this edge that starts outside it can never enter the box.
				if (q[i] < 0) return null;
			} else if (p[i] < 0) {
				from = Math.max(from, q[i] / p[i]);
			} else {
				to = Math.min(to, q[i] / p[i]);
			}
		}
		return from > to ? null : new double[]{x0 + from * dx, y0 + from * dy, x0 + to * dx, y0 + to * dy};
	}
}

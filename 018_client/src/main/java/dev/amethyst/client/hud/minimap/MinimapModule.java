package dev.amethyst.client.hud.minimap;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

import dev.amethyst.client.gui.ChatMessenger;
import dev.amethyst.client.setting.Setting;
import dev.amethyst.client.setting.types.BooleanSetting;
import dev.amethyst.client.setting.types.ChoiceSetting;
import dev.amethyst.client.setting.types.ColorSetting;
import dev.amethyst.client.setting.types.KeybindSetting;
import dev.amethyst.client.setting.types.NumberSetting;
import dev.amethyst.client.setting.types.SettingGroup;
import dev.amethyst.client.background.ClickHistory;
import dev.amethyst.client.background.WaypointCommand;
import dev.amethyst.client.overlay.Anchor;
import dev.amethyst.client.overlay.HudElement;
import dev.amethyst.client.overlay.RenderTicks;
import dev.amethyst.client.hud.worldmap.WorldMapModule;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.minimap.ChunkColorCache;
import dev.amethyst.client.minimap.ChunkPainter;
import dev.amethyst.client.minimap.ServerMinimapLimits;
import dev.amethyst.client.minimap.ViewProjector;
import dev.amethyst.client.minimap.WaypointStore;
import dev.amethyst.client.minimap.WaypointStore.Waypoint;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.module.ModuleManager.ModuleEntry;

/**
 * The in-game minimap HUD element: terrain drawn from baked chunk colours,
 * an entity radar, a cave view, compass letters and waypoints both on the map
 * and in the world. Keys add a waypoint, open the waypoint list, zoom and
 * show or hide the map.
 *
 * <p>The terrain is drawn from a 512x512 texture that is rebuilt only when the
 * view, the tiles or the look settings changed.
 */
public final class MinimapModule extends HudElement {

	public static final ModuleInfo INFO = new ModuleInfo("minimap", "Minimap",
		"Minimap with radar, cave mode and waypoints. B adds a waypoint, U lists them, [ and ] zoom.",
		ModuleCategory.HUD, false, false);

	private static final int TEXTURE_SIZE = 512;
	private static final Identifier MINIMAP_TEXTURE = Identifier.fromNamespaceAndPath("amethyst", "minimap");
	private static final Identifier RING_TEXTURE = Identifier.fromNamespaceAndPath("amethyst", "minimap_ring");

	// -- settings -----------------------------------------------------------

	private final SettingGroup mapGroup = addSetting(new SettingGroup("Map"));
	private final NumberSetting sizeSetting = addSetting(new NumberSetting("size", "Size", 120, 60, 240, 5, ""));
	private final ChoiceSetting shapeSetting = addSetting(new ChoiceSetting("shape", "Shape", "Square", "Square", "Circle"));
	private final BooleanSetting rotateSetting = addSetting(new BooleanSetting("rotate", "Turn with you", false));
	private final NumberSetting zoomSetting = addSetting(new NumberSetting("zoom", "Zoom", 1.0, 0.25, 6.0, 0.25, "x"));
	private final NumberSetting opacitySetting = addSetting(new NumberSetting("opacity", "Map opacity", 100, 20, 100, 5, "%"));
	private final BooleanSetting borderSetting = addSetting(new BooleanSetting("border", "Outline", true));
	private final ColorSetting borderColorSetting = (ColorSetting) addSetting(new ColorSetting("border_color", "Outline colour", 0xFF141418))
		.visibleWhen(borderSetting::getValue);
	private final ChoiceSetting compassSetting = addSetting(new ChoiceSetting("compass", "Compass letters", "N", "Off", "N", "All"));
	private final BooleanSetting chunkGridSetting = addSetting(new BooleanSetting("chunk_grid", "Chunk grid", false));
	private final BooleanSetting coordsSetting = addSetting(new BooleanSetting("coords", "Coordinates under the map", true));
	private final BooleanSetting biomeSetting = addSetting(new BooleanSetting("biome", "Biome under the map", false));

	private final SettingGroup cavesGroup = addSetting(new SettingGroup("Caves"));
	// Auto: caves only where the server permits it and you are actually
	// underground
	private final ChoiceSetting caveModeSetting = addSetting(new ChoiceSetting("cave_mode", "Cave mode", "Auto", "Auto", "Off", "Always"));
	private final ChoiceSetting caveLayerSetting = (ChoiceSetting) addSetting(new ChoiceSetting("cave_layer", "Cave layer",
		"Your height", "Your height", "Fixed Y")).visibleWhen(() -> !caveModeSetting.is("Off"));
	private final NumberSetting caveYSetting = (NumberSetting) addSetting(new NumberSetting("cave_y", "Cave layer Y", 0, -64, 320, 1, ""))
		.visibleWhen(() -> !caveModeSetting.is("Off") && caveLayerSetting.is("Fixed Y"));

	private final SettingGroup radarGroup = addSetting(new SettingGroup("Radar"));
	private final BooleanSetting radarPlayersSetting = addSetting(new BooleanSetting("radar_players", "Players", true));
	// Player heads: the skin's face with a little backdrop
	private final BooleanSetting playerHeadsSetting = (BooleanSetting) addSetting(new BooleanSetting("player_heads", "Faces instead of dots", true))
		.visibleWhen(radarPlayersSetting::getValue);
	private final BooleanSetting playerNamesSetting = (BooleanSetting) addSetting(new BooleanSetting("player_names", "Player names", true))
		.visibleWhen(radarPlayersSetting::getValue);
	private final BooleanSetting radarHostileSetting = addSetting(new BooleanSetting("radar_hostile", "Hostile mobs", true));
	private final BooleanSetting radarPassiveSetting = addSetting(new BooleanSetting("radar_passive", "Animals", false));
	private final BooleanSetting radarItemsSetting = addSetting(new BooleanSetting("radar_items", "Items", false));

	private final SettingGroup waypointsGroup = addSetting(new SettingGroup("Waypoints"));
	private final BooleanSetting waypointsMapSetting = addSetting(new BooleanSetting("waypoints_map", "On the map", true));
	private final BooleanSetting waypointsWorldSetting = addSetting(new BooleanSetting("waypoints_world", "In the world", true));
	// Beams only matter in the world view, so they hide with it
	private final BooleanSetting beamsSetting = (BooleanSetting) addSetting(new BooleanSetting("beams", "Beams", true))
		.visibleWhen(waypointsWorldSetting::getValue);
	private final ChoiceSetting labelsSetting = (ChoiceSetting) addSetting(new ChoiceSetting("labels", "Names in the world",
		"When looking", "Always", "When looking", "Never")).visibleWhen(waypointsWorldSetting::getValue);
	private final NumberSetting maxDistanceSetting = (NumberSetting) addSetting(new NumberSetting("max_distance", "Hide farther than",
		0, 0, 10000, 250, " blocks (0 = never)")).visibleWhen(waypointsWorldSetting::getValue);
	private final BooleanSetting deathPointsSetting = addSetting(new BooleanSetting("death_points", "Waypoint where you die", true));
	private final BooleanSetting otherDimensionSetting = addSetting(new BooleanSetting("other_dimension",
		"Overworld points in the Nether (8:1)", true));

	private final SettingGroup radarKeysGroup = addSetting(new SettingGroup("Keys"));
	private final KeybindSetting addKeySetting = addSetting(new KeybindSetting("add_key", "Add waypoint", "key.keyboard.b"));
	private final KeybindSetting listKeySetting = addSetting(new KeybindSetting("list_key", "Waypoint list", "key.keyboard.u"));
	private final KeybindSetting zoomInKeySetting = addSetting(new KeybindSetting("zoom_in_key", "Zoom in", "key.keyboard.right.bracket"));
	private final KeybindSetting zoomOutKeySetting = addSetting(new KeybindSetting("zoom_out_key", "Zoom out", "key.keyboard.left.bracket"));
	/** Unbound by default. */
	private final KeybindSetting toggleKeySetting = addSetting(new KeybindSetting("toggle_key", "Show or hide the map", ""));

	// -- state ---------------------------------------------------------------

	/** The baked chunk colours the texture is rebuilt from; baked chunks are
	 *  also painted onto the world map while that module is active. */
	private final ChunkColorCache mapTiles = new ChunkColorCache().setListener((chunkX, chunkZ, colors) -> {
		// Tiles reach the world map only while it is active.
		if (WorldMapModule.findActive() != null) {
			ChunkPainter.paintChunk(chunkX, chunkZ, colors);
		}
	});
	/** Whether the last tick picked the surface view rather than the cave view. */
	private boolean surfaceView;
	private DynamicTexture mapTexture;
	private DynamicTexture ringTexture;
	private boolean hidden;
	private boolean wasDeadOrDying;
	/**
	 * One slot per hotkey, indexes 0 to 4 as passed to consumePress.
	 */
	private final boolean[] keyHeld = new boolean[5];
	private long zoomChangeTime;

	// live transform set during render, used to put entities, waypoints and
	// compass letters in their screen slots
	private double centerX, centerZ, rotCos1, rotSin1, rotSin2, rotCos2, scale;

	// cached map texture state: the pixels only change with the view
	private double lastCenterX = Double.NaN, lastCenterZ = Double.NaN, lastScale;
	/**
	 * -1 and NaN never match a real value, so the first call always rebuilds.
	 */
	private int lastMapVersion = -1, lastSize, lastOpacity = -1;
	private boolean lastCircle, lastChunkGrid;
	/** Bumped whenever the texture is re-uploaded. */
	private int textureVersion;

	public MinimapModule() {
		super(INFO, Anchor.TOP_RIGHT, -4, 4);
		// The map draws its own backdrop and border, so the inherited background options are
		// hidden and turned off.
		hideSettings(new Setting[]{backgroundSetting, backgroundColorSetting, shadowSetting, paddingSetting, cornerRadiusSetting});
		backgroundSetting.setValue(false);
		moveSettingAfter(textColorSetting, biomeSetting);
	}

	/** True while the enabled minimap is drawing its surface view. */
	public static boolean isSurfaceMode() {
		// This reflects the view chosen on the last tick.
		MinimapModule module = findActive();
		return module != null && module.surfaceView;
	}

	/** The enabled minimap instance, if any. */
	public static MinimapModule findActive() {
		ModuleEntry entry = ModuleManager.getEntry(INFO.getId());
		return entry != null && entry.getModule() != null && entry.getModule().isEnabled() ? (MinimapModule) entry.getModule() : null;
	}

	/** Incremented each time the terrain texture is rebuilt. */
	public int getTextureVersion() {
		return textureVersion;
	}

	@Override
	public void tick() {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		// An empty cache means the next world starts without the last world's tiles.
		if (player == null || client.level == null) {
			mapTiles.clear();
			return;
		}
		// the server may switch the minimap off
		if (!ServerMinimapLimits.isMinimapEnabled()) return;
		// enough chunks around the player to cover the map's diagonal at this zoom
		int blocks = (int) Math.ceil(sizeSetting.getValue() * 1.42 / zoomSetting.getValue());
		int radius = Math.min(12, blocks / 32 + 2);
		boolean caveView = useCaveView(client);
		surfaceView = !caveView;
		int cy = caveView && caveLayerSetting.is("Fixed Y")
			? caveYSetting.getIntValue() : player.getBlockY();
		int floor = caveView ? 3 : 8;
		mapTiles.update(client.level, player.getBlockX(), cy, player.getBlockZ(),
			caveView, radius, floor);
		// hotkeys only work while no screen is open
		if (ChatMessenger.currentScreen() == null) {
			// Because of the else, a list press on the same tick as an add press is not read until
			// the next tick. It still counts as new then, since its slot was not updated.
			if (consumePress(0, addKeySetting))
				ChatMessenger.openScreen(WaypointCommand.createAt(
					null, player.getBlockX(), player.getBlockY(), player.getBlockZ()));
			else if (consumePress(1, listKeySetting))
				ChatMessenger.openScreen(new WaypointCommand(null));
			if (consumePress(2, zoomInKeySetting)) {
				// Each press multiplies or divides by 1.25 within the setting's range: 1.0, 1.25,
				// then 1.5625.
				zoomSetting.setValue(Math.min(zoomSetting.max, zoomSetting.getValue() * 1.25));
				zoomChangeTime = System.currentTimeMillis();
			}
			if (consumePress(3, zoomOutKeySetting)) {
				zoomSetting.setValue(Math.max(zoomSetting.min, zoomSetting.getValue() / 1.25));
				zoomChangeTime = System.currentTimeMillis();
			}
			if (consumePress(4, toggleKeySetting)) hidden = !hidden;
		}
		boolean deadOrDying = player.isDeadOrDying();
		// Only the change into the dead state adds a point, so one death adds one waypoint however
		// many ticks it lasts.
		if (deadOrDying && !wasDeadOrDying && deathPointsSetting.getValue()) {
			WaypointStore.addDeathPoint(player.getBlockX(), player.getBlockY(), player.getBlockZ());
		}
		wasDeadOrDying = deadOrDying;
	}

	/** True only on the tick the key goes down. */
	private boolean consumePress(int index, KeybindSetting keybind) {
		boolean down = ClickHistory.isKeyDown(keybind.getValue());
		// Only an up-to-down change counts, so holding a key fires once. Each key owns one slot in
		// keyHeld, so a new key needs a new index and a larger array.
		boolean pressed = down && !keyHeld[index];
		keyHeld[index] = down;
		return pressed;
	}

	/** Whether to show the cave view: never when off or not allowed by the
	 *  server, always in "Always" mode or in dimensions with a ceiling, and in
	 *  "Auto" mode when the player is more than four blocks below the surface. */
	private boolean useCaveView(Minecraft client) {
		boolean ceiling = client.level.dimensionType().hasCeiling();
		if (caveModeSetting.is("Off") || !ServerMinimapLimits.isCaveModeAllowed(ceiling)) return false;
		if (caveModeSetting.is("Always") || ceiling) return true;
		LocalPlayer player = client.player;
		int surface = client.level.getHeight(Heightmap.Types.MOTION_BLOCKING, player.getBlockX(), player.getBlockZ());
		// Strictly more than four blocks under the motion-blocking height. With a surface of 70, Y
		// 65 is a cave and Y 66 is not.
		return player.getBlockY() < surface - 4;
	}

	// -- layout -----------------------------------------------------------------

	/** Coordinate/biome rows shown below the map. */
	private int extraRowCount() {
		return (coordsSetting.getValue() ? 1 : 0) + (biomeSetting.getValue() ? 1 : 0);
	}

	@Override
	public int getWidth() {
		return sizeSetting.getIntValue();
	}

	@Override
	public int getHeight() {
		// Three pixels of gap plus ten per row. Size 120 with both rows is 143.
		return sizeSetting.getIntValue() + (extraRowCount() > 0 ? 3 + extraRowCount() * 10 : 0);
	}

	// -- rendering ----------------------------------------------------------------

	@Override
	public void render(DrawContext context, boolean preview) {
		Minecraft client = Minecraft.getInstance();
		int size = sizeSetting.getIntValue();
		boolean circle = shapeSetting.is("Circle");

		// The settings preview still draws while the map is hidden or switched off.
		if ((hidden || !ServerMinimapLimits.isMinimapEnabled()) && !preview) return;

		LocalPlayer player = client.player;
		if (player == null || client.level == null) {
			DrawUtil.fillRounded(context, 0, 0, size, size, circle ? size / 2f : 4f, 0xC00E0F12);
			String text = ServerMinimapLimits.isMinimapEnabled() ? "Minimap" : "Off on this server";
			context.drawText(text, (size - context.getTextWidth(text)) / 2, size / 2 - 4, 0xFFECE8E0, false);
			return;
		}

		// interpolated position keeps panning smooth between ticks
		float tick = RenderTicks.partialTick;
		centerX = Mth.lerp(tick, player.xo, player.getX());
		centerZ = Mth.lerp(tick, player.zo, player.getZ());

		// without rotation the view is fixed at yaw 180, so north is up
		float angle = rotateSetting.getValue() ? player.getViewYRot(tick) : 180f;
		// At the fixed angle 180, rotCos1 = 1, rotSin1 = 0, rotSin2 = 0 and rotCos2 = -1.
		// worldToMap then maps +x to the right and +z downward, so north is up. worldToMap and
		// renderCompass read these fields, so they must be set before either is called.
		double rad = Math.toRadians(angle);
		rotSin2 = -Math.sin(rad);
		rotCos2 = Math.cos(rad);
		rotCos1 = -Math.cos(rad);
		rotSin1 = -Math.sin(rad);

		scale = zoomSetting.getValue();
		double half = size / 2.0;

		// -- terrain: one texture, only re-uploaded when it must change --

		// the texture covers the map plus a margin; a rotating square map needs
		// its diagonal so the corners stay covered
		int side = Math.min(TEXTURE_SIZE, rotateSetting.getValue() && !circle
			? (int) Math.ceil(size * 1.42) + 2 : size + 2);
		// snap the sampled position to whole texels; the fractional part of
		// the player's movement is applied as a translation below
		double sampleX = Math.floor(centerX * scale) / scale;
		double sampleZ = Math.floor(centerZ * scale) / scale;
		updateMapTexture(side, size, circle, sampleX, sampleZ);

		// backdrop: clear for circles, the dark tint for squares
		DrawUtil.fillRounded(context, 0, 0, size, size, circle ? size / 2f : 0f,
			circle ? 0 : DrawUtil.withAlpha(0xFF0E0F12, opacitySetting.getValue() / 100.0 * 0.8));

		// clip drawing to the map square
		context.enableScissor(0, 0, size, size);

		// 1) the terrain texture, turned with the view
		context.pushPose();
		context.translate((float) half, (float) half);
		// At the fixed angle of 180 this is no rotation.
		if (rotateSetting.getValue()) context.rotate(180f - angle);
		// the player's offset from the snapped sample position, in map pixels
		context.translate((float) ((sampleX - centerX) * scale), (float) ((sampleZ - centerZ) * scale));
		// Only the top-left side by side corner of the 512 texture is filled and sampled.
		context.drawTexture(MINIMAP_TEXTURE.toString(), -side / 2, -side / 2, side, side,
			0f, 0f, side, side, TEXTURE_SIZE, TEXTURE_SIZE);
		context.popPose();
		context.disableScissor();

		// 2) entity radar; when the server disallows the radar only players
		//    are considered, and they are skipped too
		boolean radarAllowed = ServerMinimapLimits.isRadarAllowed();
		for (Entity entity : client.level.entitiesForRendering()) {
			if (entity == player) continue;
			if (!radarAllowed && !(entity instanceof Player)) continue;
			int color;
			if (entity instanceof Player) {
				if (!radarPlayersSetting.getValue() || !radarAllowed) continue;
				color = 0xFFFFFFFF;
			} else if (entity instanceof Enemy) {
				if (!radarHostileSetting.getValue()) continue;
				color = 0xFFEC5A52;
			} else if (entity instanceof Animal) {
				if (!radarPassiveSetting.getValue()) continue;
				color = 0xFF46C784;
			} else if (entity instanceof ItemEntity) {
				if (!radarItemsSetting.getValue()) continue;
				color = 0xFFF0E05B;
			} else continue;

			// Interpolated like the player's position, so markers pan smoothly with the terrain.
			double[] pos = worldToMap(
				Mth.lerp(tick, entity.xo, entity.getX()),
				Mth.lerp(tick, entity.zo, entity.getZ()));
			// entities outside the visible shape are not drawn
			if (!isInsideMap(pos[0], pos[1], half, circle, 3)) continue;

			// entities more than four blocks below you are darkened
			double dy = entity.getY() - player.getY();
			// Blends 45% toward black.
			if (dy < -4) {
				color = DrawUtil.blend(color, 0xFF000000, 0.45F);
			}

			context.pushPose();
			context.translate((float) (half + pos[0]), (float) (half + pos[1]));
			// Only client-side players have a skin; other players fall through to a dot.
			if (entity instanceof AbstractClientPlayer clientPlayer && playerHeadsSetting.getValue()) {
				// the head: backdrop + face
				context.fill(-4, -4, 4, 4, 0xC0000000);
				context.drawPlayerHead(clientPlayer.getSkin(), -3, -3, 6);
			} else {
				// a small colour dot with a backdrop, larger for players
				int r = entity instanceof Player ? 2 : 1;
				context.fill(-r - 1, -r - 1, r + 1, r + 1, 0xC0000000);
				context.fill(-r, -r, r, r, color);
			}
			if (entity instanceof Player && playerNamesSetting.getValue()) {
				String name = entity.getName().getString();
				// the name at half scale just below the marker
				context.translate(0f, 5f);
				context.scale(0.5f);
				context.drawText(name, -context.getTextWidth(name) / 2, 0, 0xFFFFFFFF, true);
			}
			context.popPose();
		}

		// 3) waypoints on the map, clamped to its border
		if (waypointsMapSetting.getValue()) {
			String dimension = WaypointStore.getDimension();
			for (Waypoint waypoint : WaypointStore.getWaypoints()) {
				double distance = getWaypointDistance(waypoint, dimension);
				if (!waypoint.visible || distance == 0) continue;
				// Coordinates are multiplied by the dimension scale, and +0.5 moves to the block
				// centre.
				double[] pos = worldToMap(waypoint.x * distance + 0.5, waypoint.z * distance + 0.5);
				// The margin of 6 keeps the 10-pixel icon inside the border.
				clampToMap(pos, half, circle, 6);
				context.pushPose();
				context.translate((float) (half + pos[0]), (float) (half + pos[1]));
				drawWaypointIcon(context, waypoint, 0, 0, 1.0f);
				context.popPose();
			}
		}

		// 4) the player arrow, always dead centre; the world is turned around
		//    it in rotate-with-you mode, otherwise the arrow turns
		context.pushPose();
		context.translate((float) half, (float) half);
		// Without rotation the arrow turns by yaw + 180, matching the fixed view at 180.
		context.rotate(rotateSetting.getValue() ? 0 : player.getViewYRot(tick) + 180f);
		context.drawIcon("arrow", -5, -5, 10, 0xFFFFFFFF);
		context.popPose();

		// 5) border - the ring texture for circles, outlines for squares
		renderOutline(context, size, half, circle);

		// 6) the compass letters near the edge of the view
		renderCompass(context, half, circle, angle);

		// 7) a brief zoom readout when the level changes
		if (System.currentTimeMillis() - zoomChangeTime < 1500) {
			// "%.2f" always gives two decimals, so only whole levels shorten: 1.00x shows as 1.0x,
			// and 1.25x and 1.50x stay as they are.
			String readout = String.format(Locale.ROOT, "%.2fx", zoomSetting.getValue()).replace(".00x", ".0x");
			int w = context.getTextWidth(readout);
			context.fill((int) half - w / 2 - 3, size - 14, (int) half + w / 2 + 3, size - 3, 0xA0000000);
			context.drawText(readout, (int) half - w / 2, size - 12, 0xFFFFFFFF, false);
		}

		// -- rows below the map --
		int ty = size + 3;
		if (coordsSetting.getValue()) {
			String coords = player.getBlockX() + ", " + player.getBlockY() + ", " + player.getBlockZ();
			context.drawText(coords, (size - context.getTextWidth(coords)) / 2, ty, textColorSetting.getValue(), true);
			ty += 10;
		}
		if (biomeSetting.getValue()) {
			String biome = client.level.getBiome(player.blockPosition()).unwrapKey()
				.map(key -> formatBiomeName(key.identifier().getPath())).orElse("");
			context.drawText(biome, (size - context.getTextWidth(biome)) / 2, ty, textColorSetting.getValue(), true);
		}
	}

	// -- map outline and compass --------------------------------------------------

	/** Draws the map border in the chosen colour: the ring texture for
	 *  circles, two outlines for squares (the inner one a darker shade). */
	private void renderOutline(DrawContext context, int size, double half, boolean circle) {
		if (!borderSetting.getValue()) return;
		int color = borderColorSetting.getValue();
		if (circle) {
			String key = size + ":" + color;
			// The empty starting key never matches "size:colour", so the first call builds the
			// ring.
			if (!key.equals(lastRingKey) || ringTexture == null) {
				lastRingKey = key;
				updateRingTexture(size, color);
			}
			// The ring is written into the top-left size by size pixels of its 512 texture.
			context.drawTexture(RING_TEXTURE.toString(), 0, 0, size, size,
				0f, 0f, size, size, TEXTURE_SIZE, TEXTURE_SIZE);
		} else {
			DrawUtil.drawOutline(context, 0, 0, size, size, color);
			DrawUtil.drawOutline(context, 1, 1, size - 2, size - 2, DrawUtil.blend(color, 0xFF000000, 0.35F));
		}
	}

	/** The ring texture signature - size:colour - rebuilt only when it
	 *  changes. */
	private String lastRingKey = "";

	private void renderCompass(DrawContext context, double half, boolean circle, float angle) {
		if (compassSetting.is("Off")) return;
		String[] labels = {"N", "E", "S", "W"};
		double[][] directions = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
		int shown = compassSetting.is("All") ? 4 : 1;
		for (int i = 0; i < shown; i++) {
			// same rotation as the terrain and waypoints
			double dx = directions[i][0], dz = directions[i][1];
			// The same rotation as worldToMap, without the zoom scale. At angle 180, north (0, -1)
			// becomes (0, -1), the top of the map.
			double px = dx * rotCos1 + dz * rotSin1;
			double py = -(dx * rotSin2 + dz * rotCos2);
			double radius = half - 6;
			if (!circle) {
				// out to the square's edge, not the inscribed radius
				double reach = Math.max(Math.abs(px), Math.abs(py));
				px /= reach;
				py /= reach;
			}
			int cx = (int) Math.round(half + px * radius);
			int cy = (int) Math.round(half + py * radius);
			context.fill(cx - 4, cy - 5, cx + 5, cy + 5, 0xA0000000);
			context.drawText(labels[i], cx - context.getTextWidth(labels[i]) / 2 + 1, cy - 3, i == 0 ? 0xFFFF6B5F : 0xFFFFFFFF, false);
		}
	}

	/** Rebuilds the terrain pixels when the view, the size, the zoom, the
	 *  tiles, the opacity or the chunk grid changed. Unscanned pixels get a
	 *  dark backdrop on circles and stay clear on squares. */
	private void updateMapTexture(int side, int size, boolean circle, double sampleX, double sampleZ) {
		// Percent to an 8-bit alpha: 100 gives 255, and the minimum of 20 gives 51.
		int alpha = (int) Math.round(opacitySetting.getValue() / 100 * 255);
		boolean chunkGrid = chunkGridSetting.getValue();
		// Every input that changes a pixel is part of this key. A new setting that affects the
		// pixels must be compared here and stored below, or the texture goes stale.
		if (mapTexture != null && sampleX == lastCenterX && sampleZ == lastCenterZ
			&& mapTiles.getRevision() == lastMapVersion && side == lastSize
			&& scale == lastScale && circle == lastCircle && alpha == lastOpacity
			&& chunkGrid == lastChunkGrid) return;

		lastCenterX = sampleX;
		lastCenterZ = sampleZ;
		lastMapVersion = mapTiles.getRevision();
		lastSize = side;
		lastScale = scale;
		lastCircle = circle;
		lastOpacity = alpha;
		lastChunkGrid = chunkGrid;
		textureVersion++;

		if (mapTexture == null) {
			mapTexture = new DynamicTexture(() -> "Amethyst minimap", TEXTURE_SIZE, TEXTURE_SIZE, true);
			Minecraft.getInstance().getTextureManager().register(MINIMAP_TEXTURE, mapTexture);
		}
		NativeImage image = mapTexture.getPixels();
		if (image == null) return;
		double half = side / 2.0;
		// one pixel inside the map's radius
		double radius = size / 2.0 - 1;
		double blocksPerPixel = 1.0 / scale;

		for (int py = 0; py < side; py++) {
			for (int px = 0; px < side; px++) {
				double pdx = px + 0.5 - half;
				double pdy = py + 0.5 - half;
				int pixelAlpha = alpha;
				if (circle) {
					// antialiased rim over one pixel at the circle edge
					double coverage = radius - Math.sqrt(pdx * pdx + pdy * pdy) + 0.5;
					if (coverage <= 0) { image.setPixel(px, py, 0); continue; }
					if (coverage < 1) pixelAlpha = (int) (pixelAlpha * coverage);
				}

				int wx = Mth.floor(sampleX + pdx * blocksPerPixel);
				int wz = Mth.floor(sampleZ + pdy * blocksPerPixel);
				int rgb = mapTiles.cachedColorAt(wx, wz);
				// 0 is the "not scanned" value from the cache, so it is never written as a terrain
				// colour.
				if (rgb == 0) {
					// not scanned yet
					image.setPixel(px, py, circle ? (pixelAlpha / 2 << 24) | 0x0E0F12 : 0);
					continue;
				}
				// chunk grid: darken the border blocks of each chunk, only while
				// a pixel covers at most two blocks
				if (chunkGrid && blocksPerPixel <= 2 && (wx & 15) == 0 || chunkGrid && blocksPerPixel <= 2 && (wz & 15) == 0) {
					rgb = DrawUtil.blend(rgb, 0xFF000000, 0.25);
				}
				image.setPixel(px, py, (pixelAlpha << 24) | (rgb & 0xFFFFFF));
			}
		}
		mapTexture.upload();
	}

	/** The antialiased border ring: an annulus two pixels thick at the map
	 *  radius - the colour on the outer edge, a darker shade of it inside. */
	private void updateRingTexture(int size, int color) {
		if (ringTexture == null) {
			ringTexture = new DynamicTexture(() -> "Amethyst minimap ring", TEXTURE_SIZE, TEXTURE_SIZE, true);
			Minecraft.getInstance().getTextureManager().register(RING_TEXTURE, ringTexture);
		}
		NativeImage image = ringTexture.getPixels();
		if (image == null) return;
		double half = size / 2.0;
		// Size 120 gives an outer edge of 60 and an inner edge of 58. Pixels from 58 to 59 get the
		// dark shade and those from 59 to 60 get the colour, with a half-pixel fade past each
		// edge.
		double outer = size / 2.0, inner = outer - 2;
		int rgb = color & 0xFFFFFF;
		// Unsigned shift, so an opaque colour gives 255 rather than a negative number.
		int baseAlpha = color >>> 24;
		// the inner edge in a darker shade of the colour
		int dark = DrawUtil.blend(color, 0xFF000000, 0.35F) & 0xFFFFFF;
		for (int py = 0; py < size; py++) {
			for (int px = 0; px < size; px++) {
				double d = Math.hypot(px + 0.5 - half, py + 0.5 - half);
				double coverage = Math.min(outer - d + 0.5, d - inner + 0.5);
				if (coverage <= 0) { image.setPixel(px, py, 0); continue; }
				image.setPixel(px, py, ((int) (baseAlpha * Math.min(1, coverage)) << 24)
					| (d < inner + 1 ? dark : rgb));
			}
		}
		ringTexture.upload();
	}

	/** "plains" / "dark_forest" -> "Plains" / "Dark Forest". */
	private static String formatBiomeName(String path) {
		StringBuilder out = new StringBuilder();
		// Empty parts from doubled or edge underscores are skipped.
		for (String word : path.split("_")) {
			if (word.isEmpty()) continue;
			if (out.length() > 0) out.append(' ');
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return out.toString();
	}

	// -- coordinates ----------------------------------------------------------------

	/** World position to map pixels from the centre, rotated with the view. */
	private double[] worldToMap(double worldX, double worldZ) {
		double dx = worldX - centerX, dz = worldZ - centerZ;
		return new double[] {
			(dx * rotCos1 + dz * rotSin1) * scale,
			-(dx * rotSin2 + dz * rotCos2) * scale
		};
	}

	/** True if a point in map pixels (centre origin) is inside the visible
	 *  shape, shrunk by the given margin. */
	private static boolean isInsideMap(double x, double y, double half, boolean circle, double margin) {
		double reach = half - margin;
		return circle ? x * x + y * y <= reach * reach
			: Math.abs(x) <= reach && Math.abs(y) <= reach;
	}

	/** Clamps a map offset to the visible shape's border, shrunk by the
	 *  given margin. */
	private static void clampToMap(double[] pos, double half, boolean circle, double margin) {
		double limit = half - margin;
		if (circle) {
			double length = Math.hypot(pos[0], pos[1]);
			if (length > limit) {
				pos[0] = pos[0] / length * limit;
				pos[1] = pos[1] / length * limit;
			}
		} else {
			double reach = Math.max(Math.abs(pos[0]), Math.abs(pos[1]));
			if (reach > limit) {
				pos[0] = pos[0] / reach * limit;
				pos[1] = pos[1] / reach * limit;
			}
		}
	}

	/** The coordinate scale for a waypoint in the current dimension, or 0 when
	 *  it belongs to another dimension and those are not shown. */
	private double getWaypointDistance(Waypoint waypoint, String dimension) {
		double distance = WaypointStore.coordinateScale(waypoint, dimension);
		// A scale of 1 means the waypoint's own dimension and is always shown. Any other scale is
		// shown only with the setting on. 0 tells callers to skip it.
		return distance == 1 || otherDimensionSetting.getValue() ? distance : 0;
	}

	// -- shared waypoint icon (map view, world view, waypoint list) ---------------

	/** Draws a waypoint as a rounded square in its colour with a black
	 *  outline and up to two characters of its symbol centred in black or
	 *  white, whichever suits the colour's brightness. Origin is the square's
	 *  centre. */
	public static void drawWaypointIcon(DrawContext context, Waypoint waypoint, int x, int y, float scale) {
		int color = waypoint.getColor();
		// Roughly 30/60/10 percent weights. White gives 255 and black text; pure red gives 76 and
		// white text.
		int luminance = (((color >> 16) & 0xFF) * 3 + ((color >> 8) & 0xFF) * 6 + (color & 0xFF)) / 10;
		context.pushPose();
		context.translate(x, y);
		context.scale(scale);
		DrawUtil.fillRoundedOutlined(context, -5, -5, 10, 10, 2f, color, 0xFF000000);
		// Longer symbols are cut to their first two UTF-16 chars.
		String label = waypoint.symbol.length() > 2 ? waypoint.symbol.substring(0, 2) : waypoint.symbol;
		context.pushPose();
		context.scale(0.5f);
		context.drawText(label, -context.getTextWidth(label) / 2, -4, luminance > 140 ? 0xFF000000 : 0xFFFFFFFF, false);
		context.popPose();
		context.popPose();
	}

	// -- waypoints in the world ------------------------------------------------

	/** Reused every frame to project world positions onto the screen. */
	private final ViewProjector waypointLayout = new ViewProjector();

	/** Draws the waypoints in the world: optional beams, the icon and either
	 *  the distance or the name with the distance, skipping those beyond the
	 *  maximum distance or off screen. */
	public static void renderWaypoints(DrawContext context) {
		MinimapModule module = findActive();
		Minecraft client = Minecraft.getInstance();
		if (module == null || !module.waypointsWorldSetting.getValue() || client.player == null || client.level == null
			|| module.hidden || !ServerMinimapLimits.isMinimapEnabled()) return;
		List<Waypoint> waypoints = WaypointStore.getWaypoints();
		if (waypoints.isEmpty()) return;
		// One projector per module, reset to the current screen size each frame.
		ViewProjector projector = module.waypointLayout.setViewport(context.getScreenWidth(), context.getScreenHeight());
		String dimension = WaypointStore.getDimension();
		double maxDistance = module.maxDistanceSetting.getValue();
		int centerX = context.getScreenWidth() / 2, centerY = context.getScreenHeight() / 2;

		for (Waypoint waypoint : waypoints) {
			double distance = module.getWaypointDistance(waypoint, dimension);
			if (!waypoint.visible || distance == 0) continue;
			double worldX = waypoint.x * distance + 0.5, worldZ = waypoint.z * distance + 0.5;
			double headY = waypoint.y + 1.2;
			double depth = projector.distanceTo(worldX, headY, worldZ);
			// 0 means no limit. The distance is measured to the icon point above the block.
			if (maxDistance > 0 && depth > maxDistance) continue;

			// Beams start only beyond four blocks.
			if (module.beamsSetting.getValue() && depth > 4)
				drawBeam(context, projector, worldX, waypoint.y, worldZ, waypoint.getColor());
			double[] icon = projector.project(worldX, headY, worldZ);
			// Waypoints with no screen position get a beam at most, with no icon or text.
			if (icon == null) continue;
			int px = (int) Math.round(icon[0]), py = (int) Math.round(icon[1]);
			drawWaypointIcon(context, waypoint, px, py, 1.4f);
			// "looking" means the icon is near the screen centre
			boolean near = Math.abs(px - centerX) < 40 && Math.abs(py - centerY) < 40;
			if (module.labelsSetting.is("Always")
				|| (module.labelsSetting.is("When looking") && near)) {
				String text = waypoint.name + "  " + String.format(Locale.ROOT, "%.0fm", depth);
				int w = context.getTextWidth(text);
				context.fill(px - w / 2 - 2, py + 9, px + w / 2 + 2, py + 19, 0x90000000);
				context.drawText(text, px - w / 2, py + 10, 0xFFFFFFFF, false);
			} else {
				String text = String.format(Locale.ROOT, "%.0fm", depth);
				context.drawText(text, px - context.getTextWidth(text) / 2, py + 9, 0xFFFFFFFF, true);
			}
		}
	}

	/** A translucent beam from the waypoint upward, drawn as a stack of screen
	 *  strips; a strip is only drawn when both of its end points project onto
	 *  the screen. Colour is the waypoint's own, at a fixed translucency. */
	private static void drawBeam(DrawContext context, ViewProjector projector,
								 double worldX, double bottomY, double worldZ, int color) {
		// 24 strips of 12 blocks make a beam 288 blocks tall from 25 projected points.
		final int segments = 24;
		final double step = 12.0;
		final int beamAlpha = 0x50;
		final int rgb = color & 0xFFFFFF;
		int rgba = (beamAlpha << 24) | rgb;
		double[] previous = null;
		for (int i = 0; i <= segments; i++) {
			double[] current = projector.project(worldX, bottomY + i * step, worldZ);
			// A point that fails to project breaks the beam, because a strip needs two projected
			// points in a row.
			if (current != null && previous != null) {
				// The width shrinks as the third projected value grows. At 10 or less it is the
				// 6-pixel cap; from 60 on it is 1 pixel. The inner max keeps the divisor at 1 or
				// more.
				double width = Math.max(1, Math.min(6, 60.0 / Math.max(1, current[2])));
				int left = (int) Math.round(Math.min(previous[0], current[0]) - width / 2);
				int right = (int) Math.round(Math.max(previous[0], current[0]) + width / 2);
				int top = (int) Math.round(Math.min(previous[1], current[1]));
				int bottom = (int) Math.round(Math.max(previous[1], current[1]));
				// Strips that round to zero height are skipped.
				if (bottom > top) context.fill(left, top, right, bottom, rgba);
			}
			previous = current;
		}
	}
}

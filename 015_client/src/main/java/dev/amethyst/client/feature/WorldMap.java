/*
 * Keeps a map of the area around the player up to date each tick and opens MapScreen on the
 * configured key. The ChunkColorMap feeds its pixels to
 * dev.amethyst.client.map.WorldMap.putPixels. That class also evicts stale tiles on every tick and
 * saves them when the module is disabled.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.background.MapScreen;
import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.StringSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.hud3.OverlayGuard;
import dev.amethyst.client.map.ChunkColorMap;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

import net.minecraft.class_310;
import net.minecraft.class_746;

/** Records the map around the player and opens a full-screen world map on a key press. */
public final class WorldMap extends Module {

	public static final ModuleInfo INFO = new ModuleInfo("world_map", "World map",
			"A full-screen map of everywhere you have been (M). Saved per world.",
			ModuleCategory.WORLD, false, false);

	public final StringSetting openKey = addComponent(new StringSetting("key", "Open the world map", "key.keyboard.m"));
	public final BooleanSetting showPlayers = addComponent(new BooleanSetting("players",
			"Show players", true));
	public final BooleanSetting showWaypoints = addComponent(new BooleanSetting("waypoints",
			"Show waypoints", true));
	public final BooleanSetting showGrid = addComponent(new BooleanSetting("grid", "Chunk grid when zoomed in", true));

	private final ChunkColorMap mapRenderer = new ChunkColorMap()
			.setListener(dev.amethyst.client.map.WorldMap::putPixels)
			.setIntervalScale(8);

	private boolean wasKeyDown;

	public WorldMap() {
		super(INFO);
	}

	public static WorldMap getInstance() {
		ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());

		return entry != null && entry.getExistingModule() != null && entry.getExistingModule().isActive()
				? (WorldMap) entry.getExistingModule()
						: null;
	}

	@Override
	protected void onDisable() {
		dev.amethyst.client.map.WorldMap.saveTiles(false);
	}

	@Override
	public void tick() {
		class_310 client = class_310.method_1551();
		class_746 player = client.field_1724;

		// Without a player or field_1687, the renderer is cleared and the tick ends before
		// eviction and key handling, leaving wasKeyDown unchanged.
		if (player == null || client.field_1687 == null) {
			mapRenderer.clear();

			return;
		}

		// While OverlayGuard blocks, recording pauses, but tiles are still evicted and the key
		// still works; the value passed as cpuMeter is capped at 12.
		if (!OverlayGuard.isBlocking()) {
			int cpuMeter = Math.min(12, client.field_1690.method_42503().method_41753());

			mapRenderer.update(client.field_1687, player.method_31477(), player.method_31478(), player.method_31479(),
					false, cpuMeter, 3);
		}

		dev.amethyst.client.map.WorldMap.evictStaleTiles();

		boolean keyDown = HeldKeys.isHeld(openKey.stringValue());

		// The map opens only on the press edge and only when no screen is open, so holding the key
		// down does not reopen it after it closes.
		if (keyDown && !wasKeyDown && ClientHooks.getCurrentScreen() == null) {
			ClientHooks.setScreen(new MapScreen(null));
		}

		wasKeyDown = keyDown;
	}
}

/*
 * Keeps a full-screen map of explored terrain up to date and opens it on a key press. On each
 * tick, onTick feeds the nearby chunks into a ChunkColorCache whose listener is
 * WorldMapCache::getTile. It then evicts stale tiles from WorldMapCache and watches the configured
 * key. Pressing the key opens a MapSaveTask screen only on the tick the key goes down, and only
 * when no other screen is open. Disabling the module saves the cached tiles.
 */
package dev.amethyst.client.features;

import dev.amethyst.client.core.ScreenManager;
import dev.amethyst.client.config.Settings.BooleanSetting;
import dev.amethyst.client.config.Settings.StringSetting;
import dev.amethyst.client.gui.ClickRecorder;
import dev.amethyst.client.gui.MapSaveTask;
import dev.amethyst.client.hud.elements.Overlay;
import dev.amethyst.client.map.ChunkColorCache;
import dev.amethyst.client.map.WorldMapCache;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * A full-screen map of everywhere the player has been, saved per world.
 */
public final class WorldMap extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "world_map", "World map",
            "A full-screen map of everywhere you have been (M). Saved per world.",
            Category.UTILITY, false, false);

    /** The key that opens the world map. */
    public final StringSetting keybind = registerSetting(new StringSetting("key",
            "Open the world map", "key.keyboard.m"));
    public final BooleanSetting players = registerSetting(new BooleanSetting("players",
            "Show players", true));
    public final BooleanSetting waypoints = registerSetting(new BooleanSetting("waypoints",
            "Show waypoints", true));
    public final BooleanSetting grid = registerSetting(new BooleanSetting("grid",
            "Chunk grid when zoomed in", true));

    /**
     * The chunk renderer, set up with WorldMapCache::getTile as its listener and a scale of 8.
     */
    private final ChunkColorCache renderer = new ChunkColorCache()
            .setListener(WorldMapCache::getTile).setScale(8);
    /**
     * The key state from the previous tick, used to detect the moment the key is pressed.
     */
    private boolean keyWasDown;

    public WorldMap() {
        super(INFO);
    }

    public static WorldMap getInstance() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.peekModule() != null && entry.peekModule().isActive()
               ? (WorldMap) entry.peekModule() : null;
    }

    @Override
    protected void onDisable() {
        WorldMapCache.saveTiles(false);
    }

    @Override
    public void onTick() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // With no player or world, the renderer is cleared and the rest of the tick is skipped,
        // including eviction and the key check.
        if (player == null || client.field_1687 == null) {
            renderer.clear();
            return;
        }
        // Chunks are only scanned while the overlay is not hidden. The radius is the smaller of 12
        // and the option value read from field_1690.
        if (!Overlay.isHidden()) {
            // Scans the chunks around the player, at most 12 chunks out.
            int radius = Math.min(12, client.field_1690.method_42503()
                                                            .method_41753());
            renderer.update(client.field_1687, player.method_31477(),
                    player.method_31478(), player.method_31479(), false, radius, 3);
        }
        // Runs on every tick that has a world, whether or not a scan happened.
        WorldMapCache.evictStale();

        boolean down = ClickRecorder
                               .isKeyDown(keybind.getValue());
        // Holding the key does not reopen the map, and a press while another screen is showing is
        // ignored.
        if (down && !keyWasDown && ScreenManager.currentScreen() == null) {
            ScreenManager.setScreen(new MapSaveTask(null));
        }
        // Stored on every tick so that the next tick compares against the current state.
        keyWasDown = down;
    }

}

package dev.amethyst.client.feature;

import dev.amethyst.client.chat.ChatMessenger;
import dev.amethyst.client.background.ChatMessage;
import dev.amethyst.client.background.ClickHistory;
import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.KeybindSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.hud.minimap.MinimapModule;
import dev.amethyst.client.minimap.ChunkColorCache;
import dev.amethyst.client.minimap.ChunkPainter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The world map: a full-screen view of everywhere you have been, opened with
 * a key. Chunks around the player are collected every tick while in a world.
 */
public final class WorldMap extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "world_map", "World map",
            "A full-screen map of everywhere you have been (M). Saved per world.",
            ModuleCategory.UTILITY, false, false);

    public final KeybindSetting mapKey = addSetting(
            new KeybindSetting("key", "Open the world map", "key.keyboard.m"));
    public final BooleanSetting showPlayers = addSetting(
            new BooleanSetting("players", "Show players", true));
    public final BooleanSetting showWaypoints = addSetting(
            new BooleanSetting("waypoints", "Show waypoints", true));
    public final BooleanSetting showChunkGrid = addSetting(
            new BooleanSetting("grid", "Chunk grid when zoomed in", true));

    private final ChunkColorCache mapRenderer = new ChunkColorCache()
            .setListener(ChunkPainter::onCacheUpdate)
            .setRefreshMultiplier(8);
    private boolean wasKeyDown;

    public WorldMap() {
        super(INFO);
    }

    /** The running instance, or {@code null} when the module is off. */
    public static WorldMap getInstance() {
        ModuleManager.ModuleEntry entry = ModuleManager.find(INFO.id());
        return (entry != null && entry.module() != null && entry.module().isEnabled())
                ? (WorldMap) entry.module() : null;
    }

    @Override
    protected void onEnable() {
        ChunkPainter.setActive(false);
    }

    @Override
    public void onTick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The cache is cleared whenever there is no player or level, so leftover chunks are
        // dropped between worlds.
        if (player == null || mc.level == null) { mapRenderer.clear(); return; }

        // Collection is skipped while the minimap is in surface mode, but refresh below still
        // runs.
        if (!MinimapModule.isSurfaceMode()) {
            // Read no farther out than 12 chunks or the render distance.
            int radius = Math.min(12, mc.options.renderDistance().get());
            mapRenderer.update(mc.level, player.getBlockX(), player.getBlockY(), player.getBlockZ(),
                    false, radius, 3);
        }
        ChunkPainter.refresh();

        // Open the map once per key press, only when nothing else is open.
        boolean down = ClickHistory.isKeyHeld(mapKey.get());
        // Fires only on the tick the key goes down, and only while ChatMessenger has nothing
        // current.
        if (down && !wasKeyDown && ChatMessenger.current() == null) {
            ChatMessenger.post(new ChatMessage(null));
        }
        // Updated even when opening was blocked, so a key still held after a screen closes does
        // not open the map.
        wasKeyDown = down;
    }
}

package dev.amethyst.client.map;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import dev.amethyst.client.config.SettingsManager;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Persists the explored map colors. Every explored area is kept as a 512x512
 * PNG tile on disk, in one folder per world.
 *
 * In-memory tiles are bounded: a tile leaves memory only once it is saved, loaded,
 * has no texture and has been idle for two minutes while the cache holds more than
 * 128 tiles; it reloads from disk on demand. GPU textures idle for ten seconds are
 * released once more than 64 exist.
 */
public final class WorldMap {
    // Matches Minecraft's region-file size: one tile covers one region.
    public static final int REGION_SIZE = 512;
    /**
     * Cap on live GPU textures; twice this (128) is the tile count above which idle clean tiles
     * may leave memory.
     */
    private static final int MAX_LOADED_TILES = 64;
    /**
     * Dirty tiles are written at most every 30 seconds by evictStaleTiles.
     */
    private static final long SAVE_INTERVAL_MS = 30_000L;
    /**
     * One thread runs every read and write in submission order; saveTiles(true) relies on that
     * order. The thread is a daemon, so it never holds the JVM open.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Amethyst world map");
        thread.setDaemon(true);
        return thread;
    });

    /** A REGION_SIZE square map tile, optionally backed by a GPU texture. */
    private static final class Tile {
        final int tileX;
        final int tileZ;
        /**
         * Row-major ARGB, index z * 512 + x, where 0 means never explored. Each tile holds 262,144
         * ints, about 1 MiB.
         */
        final int[] pixels = new int[REGION_SIZE * REGION_SIZE];
        /**
         * Set only on the client thread, once the disk read has finished, whether or not a file
         * existed.
         */
        volatile boolean loaded;
        boolean loading;
        boolean dirty;
        /**
         * Starts true so the first texture built for the tile gets filled.
         */
        boolean needsUpload = true;
        /**
         * Stays true until explored pixels arrive from a chunk or from disk; blank tiles never get
         * a texture.
         */
        boolean blank = true;

        class_1043 texture;
        class_2960 textureId;
        /**
         * Millisecond timestamp of the last draw or pixel read; it drives both eviction rules.
         */
        long lastAccess;

        Tile(int tileX, int tileZ) {
            this.tileX = tileX;
            this.tileZ = tileZ;
        }
    }

    /**
     * Keyed by packKey. Only the client thread touches it; the IO thread hands results back
     * through the client's task queue.
     */
    private static final Map<Long, Tile> tiles = new HashMap<>();
    /**
     * Keys of tiles with a PNG on disk or a write already queued. Lookups use it to decide whether
     * a missing tile is worth creating.
     */
    private static final Set<Long> savedTiles = new HashSet<>();
    private static String worldId;
    private static Path worldMapDir;
    private static long lastSaveTime;
    private static int loadsThisFrame;
    private static long lastFrameTick;
    private static int loadedCount;
    /**
     * Long.MIN_VALUE marks that no lookup is cached.
     */
    private static long lastPackedKey = Long.MIN_VALUE;
    private static Tile lastTile;

    private WorldMap() {
    }

    /** Packs tile coordinates into one hash key; masking Z keeps its sign from spilling into X's half. */
    private static long packKey(int x, int z) {
        // Example: x = 1, z = -1 packs to 0x00000001_FFFFFFFF, and getSavedTileCoords unpacks it
        // back to 1 and -1.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Switches the cache to the current world when it changed; false while no world is active. */
    private static boolean refreshWorld() {
        String baseName = WaypointUtil.getWorldName();
        // The id adds the dimension to the world name, so each dimension gets its own folder.
        String fullId = baseName == null ? null : baseName + "/" + WaypointUtil.toPathName(WaypointUtil.getDimension());
        // Null-safe comparison: a change between no world and a world also counts.
        if (fullId == null ? worldId == null : fullId.equals(worldId)) {
            return worldMapDir != null;
        }
        // Previous world's tiles are flushed to its own folder, then the cache is reset for the new one.
        saveTiles(false);
        for (Tile tile : tiles.values()) {
            unloadTile(tile);
        }
        tiles.clear();
        // The cached getPixel lookup points into the old world's tiles.
        lastPackedKey = Long.MIN_VALUE;
        lastTile = null;
        savedTiles.clear();
        worldId = fullId;
        worldMapDir = fullId == null ? null : SettingsManager.configDir.resolve("worldmap").resolve(fullId);
        // The disk index is rebuilt once per world switch, not on every lookup.
        for (int[] coords : scanSavedTiles()) {
            savedTiles.add(packKey(coords[0], coords[1]));
        }
        return worldMapDir != null;
    }

    /** Writes a chunk's 16x16 color grid; zero colors are skipped. */
    public static void putPixels(int chunkX, int chunkZ, int[] colors) {
        if (!refreshWorld()) {
            return;
        }
        // A tile spans 32 chunks (32 * 16 = 512). The arithmetic shift floors negatives: chunk -1
        // lands in tile -1 at offset 31 * 16 = 496.
        Tile tile = getTile(chunkX >> 5, chunkZ >> 5, true);
        int offsetX = (chunkX & 31) * 16;
        int offsetZ = (chunkZ & 31) * 16;
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 16; col++) {
                // colors is a row-major 16x16 grid and needs at least 256 entries.
                int color = colors[(row << 4) | col];
                if (color != 0) {
                    tile.pixels[(offsetZ + row) * REGION_SIZE + offsetX + col] = color;
                }
            }
        }
        // The tile is queued for the next save and for a texture refresh.
        tile.blank = false;
        tile.dirty = true;
        tile.needsUpload = true;
        // The getPixel memo may hold this tile as absent.
        resetCache();
    }

    /** Forgets the last looked-up tile and queues the dirty tiles for saving. */
    public static void refresh() {
        resetCache();
        saveTiles(false);
    }

    private static Tile getTile(int tileX, int tileZ, boolean create) {
        long key = packKey(tileX, tileZ);
        Tile tile = tiles.get(key);
        // With create false, an unknown tile stays absent and null is returned.
        if (tile == null && create) {
            tile = new Tile(tileX, tileZ);
            tiles.put(key, tile);
        }
        // The read starts once per tile. The tile is usable right away with whatever pixels it
        // already holds.
        if (tile != null && !tile.loaded && !tile.loading) {
            loadTileAsync(tile);
        }
        return tile;
    }

    /**
     * Loads the tile's PNG off the render thread and merges it on the client thread.
     * The pixel buffer is turned into a texture lazily, only once the tile is drawn.
     */
    private static void loadTileAsync(Tile tile) {
        // Set before queueing, so later getTile calls don't queue a second read.
        tile.loading = true;
        // The "x_z.png" name must match saveTiles and scanSavedTiles.
        final Path path = worldMapDir.resolve(tile.tileX + "_" + tile.tileZ + ".png");
        // Captured so the result can be discarded if the world changes before it arrives.
        final String loadWorldId = worldId;
        IO_EXECUTOR.execute(() -> {
            int[] colors = null;
            try {
                if (Files.isRegularFile(path)) {
                    BufferedImage image = ImageIO.read(path.toFile());
                    // An image of any other size is ignored, and the tile counts as loaded with no
                    // disk data.
                    if (image != null && image.getWidth() == REGION_SIZE && image.getHeight() == REGION_SIZE) {
                        colors = image.getRGB(0, 0, REGION_SIZE, REGION_SIZE, null, 0, REGION_SIZE);
                    }
                }
            } catch (Exception ex) {
                System.err.println("[amethyst] cannot read world map " + path + ": " + ex);
            }
            final int[] loadedColors = colors;
            class_310.method_1551().execute(() -> {
                if (!loadWorldId.equals(worldId)) {
                    return; // the player changed worlds while this tile was reading
                }
                if (loadedColors != null) {
                    for (int i = 0; i < loadedColors.length; i++) {
                        // Pixels explored while the tile was loading are newer than disk's
                        if (tile.pixels[i] == 0 && (loadedColors[i] >>> 24) != 0) {
                            tile.pixels[i] = loadedColors[i];
                        }
                    }
                    tile.blank = false;
                    tile.needsUpload = true;
                    // Only reads that produced pixels are counted.
                    loadedCount++;
                }
                // Set even for a missing or unreadable file. That stops retries and lets the tile
                // be saved and evicted.
                tile.loaded = true;
                tile.loading = false;
            });
        });
    }

    /** Tile coordinates explored in the current world, saved and in memory. */
    public static List<int[]> getSavedTileCoords() {
        List<int[]> list = new ArrayList<>();
        if (!refreshWorld()) {
            return list;
        }
        // A copy, so savedTiles itself is not modified.
        Set<Long> set = new HashSet<>(savedTiles);
        for (Tile tile : tiles.values()) {
            if (!tile.blank) {
                set.add(packKey(tile.tileX, tile.tileZ));
            }
        }
        for (long longValue : set) {
            // The high half is x; the int cast keeps the low 32 bits, which are z.
            list.add(new int[]{(int) (longValue >> 32), (int) longValue});
        }
        return list;
    }

    private static List<int[]> scanSavedTiles() {
        List<int[]> list = new ArrayList<>();
        if (worldMapDir == null || !Files.isDirectory(worldMapDir)) {
            return list;
        }
        try (Stream<Path> stream = Files.list(worldMapDir)) {
            stream.forEach(file -> {
                String name = file.getFileName().toString();
                // Leftover "x_z.png.tmp" files fail this suffix check and are skipped.
                if (!name.endsWith(".png")) {
                    return;
                }
                // A name without "_", such as "a.png", throws ArrayIndexOutOfBoundsException,
                // which the catch below handles.
                String[] parts = name.substring(0, name.length() - 4).split("_");
                try {
                    list.add(new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])});
                } catch (RuntimeException ignored) {
                    // Foreign file in the directory: neither a saved tile nor worth failing over.
                }
            });
        } catch (Exception ex) {
            // A missing or unreadable directory just means nothing was saved yet.
        }
        return list;
    }

    /**
     * Texture for a map tile, null while none exists. Also requests tiles saved
     * on disk that are not in memory yet, so a later frame can show them.
     */
    public static class_2960 getTexture(int x, int z) {
        if (!refreshWorld()) {
            return null;
        }
        // Texture re-uploads are limited to three per 16 ms window
        long frame = System.nanoTime() / 16_000_000L;
        if (frame != lastFrameTick) {
            lastFrameTick = frame;
            loadsThisFrame = 0;
        }
        // A tile is created only where disk data exists, so panning over unexplored space
        // allocates nothing.
        Tile tile = getTile(x, z, savedTiles.contains(packKey(x, z)));
        if (tile == null) {
            return null;
        }
        // Refreshed even for blank tiles, so a tile still loading is not evicted.
        tile.lastAccess = System.currentTimeMillis();
        if (tile.blank) {
            return null;
        }
        // A missing texture is always built, even past the limit; only refreshes of existing
        // textures are throttled.
        if (tile.texture == null || (tile.needsUpload && loadsThisFrame < 3)) {
            if (tile.texture == null) {
                tile.texture = new class_1043(() -> "Amethyst world map", REGION_SIZE, REGION_SIZE, true);
                // Example: tile -3, 7 gives "worldmap/99997_100007".
                tile.textureId = class_2960.method_60655("amethyst",
                    "worldmap/" + (tile.tileX + 100000) + "_" + (tile.tileZ + 100000));
                // unloadTile releases the texture through this same id.
                class_310.method_1551().method_1531().method_4616(tile.textureId, tile.texture);
            }
            class_1011 pixels = tile.texture.method_4525();
            if (pixels != null) {
                for (int row = 0; row < REGION_SIZE; row++) {
                    for (int col = 0; col < REGION_SIZE; col++) {
                        pixels.method_61941(col, row, tile.pixels[row * REGION_SIZE + col]);
                    }
                }
                tile.texture.method_4524();
            }
            tile.needsUpload = false;
            loadsThisFrame++;
        }
        return tile.textureId;
    }

    /** How many tiles have been read off disk this session. */
    public static int getLoadedCount() {
        return loadedCount;
    }

    /** ARGB pixel at a world block, 0 for never explored; a tile is read off disk on first use. */
    public static int getPixel(int x, int z) {
        // 512 blocks per tile. Block x = -1 falls in tile -1, column 511.
        long key = packKey(x >> 9, z >> 9);
        // Reads within the same tile skip both the map lookup and the world check.
        if (key != lastPackedKey) {
            lastPackedKey = key;
            lastTile = refreshWorld() ? getTile(x >> 9, z >> 9, savedTiles.contains(key)) : null;
            if (lastTile != null) {
                lastTile.lastAccess = System.currentTimeMillis();
            }
        }
        return lastTile == null ? 0 : lastTile.pixels[(z & 511) * REGION_SIZE + (x & 511)];
    }

    /** Forgets the last looked-up tile. */
    public static void resetCache() {
        // Forces the next getPixel to look the tile up again and recheck the world.
        lastPackedKey = Long.MIN_VALUE;
        lastTile = null;
    }

    /** Cache-only read: the in-memory pixel, or 0 while its tile is not in memory. */
    public static int getPixelIfLoaded(int x, int z) {
        // Never starts a disk read or switches worlds.
        Tile tile = tiles.get(packKey(x >> 9, z >> 9));
        return tile == null ? 0 : tile.pixels[(z & 511) * REGION_SIZE + (x & 511)];
    }

    /**
     * Saves dirty tiles periodically, releases idle textures and drops idle clean tiles from memory.
     */
    public static void evictStaleTiles() {
        long now = System.currentTimeMillis();
        if (now - lastSaveTime > SAVE_INTERVAL_MS) {
            lastSaveTime = now;
            saveTiles(false);
        }

        // Textures are released once too many exist; dropped tiles are re-read off disk on demand.
        int loadedTiles = 0;
        for (Tile tile : tiles.values()) {
            if (tile.texture != null) {
                loadedTiles++;
            }
        }
        if (loadedTiles > MAX_LOADED_TILES) {
            for (Tile tile : tiles.values()) {
                // Only textures idle for over 10 seconds go, so a cache with recent draws can stay
                // above the cap.
                if (tile.texture != null && now - tile.lastAccess > 10_000L) {
                    unloadTile(tile);
                }
            }
        }

        Iterator<Tile> iterator = tiles.values().iterator();
        while (iterator.hasNext()) {
            Tile tile = iterator.next();
            // Only saved tiles whose read has finished and whose texture is gone qualify. Size is
            // rechecked on each pass, so removal stops at 128 tiles.
            if (!tile.dirty && tile.loaded && tile.texture == null && now - tile.lastAccess > 120_000L
                    && tiles.size() > MAX_LOADED_TILES * 2) {
                iterator.remove();
                // The getPixel memo may hold the dropped tile.
                resetCache();
            }
        }
    }

    private static void unloadTile(Tile tile) {
        // Pixels stay in memory; only the GPU texture is released.
        if (tile.texture != null) {
            class_310.method_1551().method_1531().method_4615(tile.textureId);
            tile.texture = null;
            tile.needsUpload = true;
        }
    }

    /**
     * Writes every loaded dirty tile to its PNG. Each image goes to a temporary file first and is
     * then moved into place, so an interrupted write never truncates a map file. With wait set,
     * blocks up to ten seconds for the writes to finish.
     */
    public static void saveTiles(boolean wait) {
        if (worldMapDir == null) {
            return;
        }
        // Captured so writes go to the folder of the world current at call time; refreshWorld
        // saves before switching.
        Path dir = worldMapDir;
        List<Runnable> list = new ArrayList<>();
        for (Tile tile : tiles.values()) {
            // Dirty stays set, so the tile is written by a later save once its read has merged.
            if (!tile.dirty || !tile.loaded) {
                continue; // still loading: its disk content is not decoded yet
            }
            // Cleared before the write runs; a failed write is retried only if the tile changes
            // again.
            tile.dirty = false;
            savedTiles.add(packKey(tile.tileX, tile.tileZ));
            // A snapshot, so the client can keep painting while the IO thread encodes.
            int[] colors = tile.pixels.clone();
            Path path = dir.resolve(tile.tileX + "_" + tile.tileZ + ".png");
            list.add(() -> {
                try {
                    Files.createDirectories(dir);
                    BufferedImage image = new BufferedImage(REGION_SIZE, REGION_SIZE, BufferedImage.TYPE_INT_ARGB);
                    image.setRGB(0, 0, REGION_SIZE, REGION_SIZE, colors, 0, REGION_SIZE);
                    Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
                    ImageIO.write(image, "png", tmp.toFile());
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ex) {
                    System.err.println("[amethyst] cannot save world map " + path + ": " + ex);
                }
            });
        }
        for (Runnable runnable : list) {
            IO_EXECUTOR.execute(runnable);
        }
        if (wait) {
            try {
                // This empty task queues behind the writes, so its completion means they are done.
                // On timeout the writes go on in the background.
                IO_EXECUTOR.submit(() -> {
                }).get(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                System.err.println("[amethyst] world map not fully saved: " + ex);
            }
        }
    }
}

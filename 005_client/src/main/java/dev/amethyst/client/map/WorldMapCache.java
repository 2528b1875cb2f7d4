package dev.amethyst.client.map;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import dev.amethyst.client.config.ProfileManager;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Кэш карты исследованного мира. Мир разбит на тайлы TILE×TILE блоков; каждый
 * тайл хранится на диске как PNG в папке текущего мира и измерения.
 *
 * Заполнение по чанкам: {@link #setTilePixels}. Рисование —
 * {@link #getTileTexture} загружает тайл и обновляет его текстуру по надобности.
 * {@link #saveTiles} пишет изменённые тайлы на диск.
 */
public final class WorldMapCache {
    /**
     * 512 blocks = 32 chunks of 16 per tile side.
     */
    public static final int TILE = 512;
    private static final int TILE_AREA = TILE * TILE;

    /** Сколько текстур тайлов держать, прежде чем выгружать давно не нужные. */
    private static final int MAX_LOADED_TILES = 64;
    private static final long SAVE_INTERVAL_MS = 30_000L;

    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Amethyst world map");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Тайл TILE×TILE блоков с координатами (x, z) в тайлах. pixels — ARGB
     * построчно по z: индекс = z * TILE + x.
     */
    private static final class Tile {
        final int x, z;
        final int[] pixels = new int[TILE_AREA];
        /** Чтение PNG с диска завершено. */
        volatile boolean loaded;
        boolean loading;
        /** Изменён с последнего сохранения — надо записать на диск. */
        boolean dirty;
        /** Пиксели изменились или текстуры нет — надо загрузить их в текстуру. */
        boolean needsUpload = true;
        /** В тайле пока нет данных ни из мира, ни из PNG. */
        boolean empty = true;
        class_1043 texture;
        class_2960 textureId;
        long lastAccess;

        Tile(int tileX, int tileZ) {
            this.x = tileX;
            this.z = tileZ;
        }
    }
    
    /**
     * Упаковка координат тайла (x, z) в long.
     */
    private static long packKey(int x, int z) {
        // z is masked so a negative z does not sign-extend over x. Unpack with (int) (key >> 32)
        // and (int) key.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static final Map<Long, Tile> tiles = new HashMap<>();
    /** Координаты тайлов, уже сохранённых на диск. */
    private static final Set<Long> savedTiles = new HashSet<>();

    private static String currentKey;
    private static Path cacheDirectory;
    private static long lastSave;
    /** Обновлений текстур за текущий кадр (не больше трёх). */
    private static int loadedThisTick;
    private static long frameTick;

    private WorldMapCache() {
    }

    /**
     * Следит за сменой мира и измерения: при смене сохраняет и сбрасывает
     * тайлы и переключает папку кэша. Возвращает true, если папка кэша есть.
     */
    private static boolean refreshCache() {
        String worldKey = WaypointManager.worldKey();
        String key = worldKey == null ? null
                : worldKey + "/" + WaypointManager.currentDimension().replaceAll("[^a-z0-9._-]+", "_");
        if (key == null ? currentKey == null : key.equals(currentKey)) {
            return cacheDirectory != null;
        }
        // Saving must happen before cacheDirectory changes. saveTiles captures the old directory,
        // so pending tiles go to the old world's folder.
        saveTiles(false);
        for (Tile tile : tiles.values()) {
            unloadTexture(tile);
        }
        tiles.clear();
        savedTiles.clear();
        currentKey = key;
        cacheDirectory = key == null ? null
                : ProfileManager.baseDir.resolve("worldmap").resolve(key);
        // savedTiles is rebuilt from the PNG files of the new folder.
        for (int[] tile : listSavedTiles()) {
            savedTiles.add(packKey(tile[0], tile[1]));
        }
        return cacheDirectory != null;
    }

    /**
     * Записывает пиксели чанка 16×16 в его тайл. Нулевые пиксели не затирают
     * уже известные.
     */
    public static void setTilePixels(int blockX, int blockZ, int[] pixels16x16) {
        if (!refreshCache()) return;
        // The shifts treat blockX/blockZ as chunk coordinates, with 32 chunks per tile. For
        // example 37 gives tile 1 and pixel offset (37 & 31) * 16 = 80. Negative values work
        // because >> and & round toward minus infinity.
        Tile tile = getTile(blockX >> 5, blockZ >> 5, true);
        int startX = (blockX & 31) * 16;
        int startZ = (blockZ & 31) * 16;
        for (int stripZ = 0; stripZ < 16; stripZ++) {
            for (int stripX = 0; stripX < 16; stripX++) {
                int color = pixels16x16[(stripZ << 4) | stripX];
                // 0 — нет данных.
                if (color == 0) continue;
                tile.pixels[(startZ + stripZ) * TILE + startX + stripX] = color;
            }
        }
        tile.empty = false;
        tile.dirty = true;
        tile.needsUpload = true;
    }

    /** Тайл по координатам; при create создаёт его. Незагруженный тайл начинает читать PNG. */
    private static Tile getTile(int x, int z, boolean create) {
        long tileId = packKey(x, z);
        Tile tile = tiles.get(tileId);
        if (tile == null && create) {
            tile = new Tile(x, z);
            tiles.put(tileId, tile);
        }
        if (tile != null && !tile.loaded && !tile.loading) {
            loadTile(tile);
        }
        return tile;
    }

    private static void loadTile(Tile tile) {
        tile.loading = true;
        Path file = cacheDirectory.resolve(tile.x + "_" + tile.z + ".png");
        String loadedKey = currentKey;
        // The PNG is read on the I/O thread. The result is applied on the client thread, so Tile
        // fields other than loaded are only touched there.
        IO_EXECUTOR.execute(() -> {
            int[] pixels = null;
            try {
                if (Files.isRegularFile(file)) {
                    BufferedImage image = ImageIO.read(file.toFile());
                    if (image != null && image.getWidth() == TILE && image.getHeight() == TILE) {
                        pixels = image.getRGB(0, 0, TILE, TILE, null, 0, TILE);
                    }
                }
            } catch (Exception e) {
                System.err.println("[amethyst] cannot read world map " + file + ": " + e);
            }
            int[] loadedPixels = pixels;
            class_310.method_1551().execute(() -> {
                // Мир сменился, пока тайл читался, — данные не нужны.
                if (!loadedKey.equals(currentKey)) return;
                if (loadedPixels != null) {
                    // Пиксели из мира, пришедшие во время чтения, важнее PNG.
                    for (int i = 0; i < loadedPixels.length; i++) {
                        // Only pixels still 0 and PNG pixels with non-zero alpha are taken. An
                        // unreadable or wrongly sized PNG still marks the tile loaded, with no
                        // disk data.
                        if (tile.pixels[i] == 0 && (loadedPixels[i] >>> 24) != 0) {
                            tile.pixels[i] = loadedPixels[i];
                        }
                    }
                    tile.empty = false;
                    tile.needsUpload = true;
                }
                tile.loaded = true;
                tile.loading = false;
            });
        });
    }

    /**
     * Координаты тайлов с данными: сохранённых на диске и непустых в памяти.
     */
    public static List<int[]> getSavedTileCoords() {
        List<int[]> coords = new ArrayList<>();
        if (!refreshCache()) return coords;
        Set<Long> seen = new HashSet<>(savedTiles);
        for (Tile tile : tiles.values()) {
            if (!tile.empty) {
                seen.add(packKey(tile.x, tile.z));
            }
        }
        for (long packed : seen) {
            coords.add(new int[]{(int) (packed >> 32), (int) packed});
        }
        return coords;
    }

    private static List<int[]> listSavedTiles() {
        List<int[]> coords = new ArrayList<>();
        if (cacheDirectory == null || !Files.isDirectory(cacheDirectory)) return coords;
        try (Stream<Path> files = Files.list(cacheDirectory)) {
            files.forEach(file -> {
                String name = file.getFileName().toString();
                if (!name.endsWith(".png")) return;
                // Names are "x_z.png", for example "-3_5.png". Temporary ".png.tmp" files and
                // names that do not parse are ignored.
                String[] coord = name.substring(0, name.length() - 4).split("_");
                try {
                    coords.add(new int[]{Integer.parseInt(coord[0]), Integer.parseInt(coord[1])});
                } catch (RuntimeException ignored) {
                }
            });
        } catch (Exception ignored) {
        }
        return coords;
    }

    /**
     * Текстура тайла для рисования; null, если тайла нет или он пуст. За кадр
     * обновляется не больше трёх текстур.
     */
    public static class_2960 getTileTexture(int x, int z) {
        if (!refreshCache()) return null;
        // Frames are counted in 16 ms buckets, and the upload budget resets when the bucket
        // changes.
        long frame = System.nanoTime() / 16_000_000L;
        if (frame != frameTick) {
            frameTick = frame;
            loadedThisTick = 0;
        }
        // A tile is created only if a PNG exists, so unexplored areas allocate nothing.
        Tile tile = getTile(x, z, savedTiles.contains(packKey(x, z)));
        if (tile == null) return null;
        // Set before the empty check, so empty tiles also count as recently used.
        tile.lastAccess = System.currentTimeMillis();
        if (tile.empty) return null;
        // A tile without a texture is always filled, even past the budget of 3. Only re-uploads of
        // existing textures wait.
        if (tile.texture == null || (tile.needsUpload && loadedThisTick < 3)) {
            if (tile.texture == null) {
                tile.texture = new class_1043(TILE, TILE, true);
                tile.textureId = class_2960.method_60655("amethyst", "worldmap/"
                        + (tile.x + 100_000) + "_" + (tile.z + 100_000));
                class_310.method_1551().method_1531().method_4616(tile.textureId, tile.texture);
            }
            class_1011 image = tile.texture.method_4525();
            if (image != null) {
                for (int stripZ = 0; stripZ < TILE; stripZ++) {
                    for (int stripX = 0; stripX < TILE; stripX++) {
                        image.method_61941(stripX, stripZ, tile.pixels[stripZ * TILE + stripX]);
                    }
                }
                tile.texture.method_4524();
            }
            tile.needsUpload = false;
            loadedThisTick++;
        }
        return tile.textureId;
    }

    /** ARGB пикселя по блочным координатам; 0 — не исследовано. */
    public static int getPixel(int blockX, int blockZ) {
        // Reads only tiles already in memory and never starts a load. Coordinates here are blocks:
        // 512 per tile.
        Tile tile = tiles.get(packKey(blockX >> 9, blockZ >> 9));
        return tile == null ? 0 : tile.pixels[(blockZ & 511) * TILE + (blockX & 511)];
    }

    /** Раз в {@link #SAVE_INTERVAL_MS} сохраняет тайлы; при избытке текстур выгружает
     * те, что не нужны дольше 10 с; давно не нужные сохранённые тайлы без текстуры
     * убирает из памяти, если тайлов больше 128. */
    public static void evictStale() {
        long now = System.currentTimeMillis();
        if (now - lastSave > SAVE_INTERVAL_MS) {
            lastSave = now;
            saveTiles(false);
        }
        int loaded = 0;
        for (Tile tile : tiles.values()) {
            if (tile.texture != null) loaded++;
        }
        // Textures idle more than 10 s are released only while more than MAX_LOADED_TILES textures
        // exist.
        if (loaded > MAX_LOADED_TILES) {
            for (Tile tile : tiles.values()) {
                if (tile.texture != null && now - tile.lastAccess > 10_000L) {
                    unloadTexture(tile);
                }
            }
        }
        java.util.Iterator<Tile> iterator = tiles.values().iterator();
        while (iterator.hasNext()) {
            Tile tile = iterator.next();
            // Tiles that are dirty or still loading are kept so unsaved pixels are not lost.
            // tiles.size() is checked on every step, so dropping stops at 128.
            if (!tile.dirty && tile.loaded && tile.texture == null
                    && now - tile.lastAccess > 120_000L && tiles.size() > 128) {
                iterator.remove();
            }
        }
    }

    private static void unloadTexture(Tile tile) {
        if (tile.texture != null) {
            class_310.method_1551().method_1531().method_4615(tile.textureId);
            tile.texture = null;
            // При следующем показе новую текстуру надо заполнить заново.
            tile.needsUpload = true;
        }
    }

    /** Записывает изменённые тайлы на диск в фоновом потоке. runNow=true — ждёт
     *  окончания записи, иначе не ждёт. */
    public static void saveTiles(boolean runNow) {
        if (cacheDirectory == null) return;
        Path directory = cacheDirectory;
        List<Runnable> jobs = new ArrayList<>();
        for (Tile tile : tiles.values()) {
            // Unloaded tiles are skipped: writing them could replace the PNG with pixels that lack
            // its data.
            if (tile.dirty && tile.loaded) {
                tile.dirty = false;
                savedTiles.add(packKey(tile.x, tile.z));
                // The copy lets the client thread keep changing pixels while the I/O thread
                // encodes.
                int[] snapshot = tile.pixels.clone();
                Path file = directory.resolve(tile.x + "_" + tile.z + ".png");
                jobs.add(() -> {
                    try {
                        Files.createDirectories(directory);
                        BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
                        image.setRGB(0, 0, TILE, TILE, snapshot, 0, TILE);
                        // Writing to .tmp and then moving keeps a half-written PNG from replacing
                        // the previous one.
                        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                        ImageIO.write(image, "png", tmp.toFile());
                        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        System.err.println("[amethyst] cannot save world map " + file + ": " + e);
                    }
                });
            }
        }
        // The single I/O thread runs jobs in order, after any reads and saves submitted earlier.
        // It is a daemon thread, so runNow waits for the queued saves to be written.
        for (Runnable job : jobs) IO_EXECUTOR.execute(job);
        if (runNow) {
            try {
                IO_EXECUTOR.submit(() -> { }).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.util.concurrent.ExecutionException e) {
                System.err.println("[amethyst] cannot save world map: " + e);
            }
        }
    }
}

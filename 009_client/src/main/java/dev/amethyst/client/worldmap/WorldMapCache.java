/*
 * Keeps a map of ARGB pixels per server and world in 512 by 512 regions. putColors fills it chunk
 * by chunk, a single background thread merges in saved PNG files, and saveRegions writes the data
 * back. putColors, getKnownRegions and getRegionTexture first call updateWorld, which drops all
 * state held for a previous world. getRegionTexture copies region pixels into per-region textures
 * on demand, and tick saves dirty regions now and then and frees idle textures and regions. The
 * static maps and Region flags are changed without locks, and background work only touches local
 * copies, handing read results back through class_310.method_1551().execute.
 */
package dev.amethyst.client.worldmap;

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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import dev.amethyst.client.config.ConfigPaths;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * WorldMapCache implements the in-memory and on-disk world-map cache.
 */
public final class WorldMapCache {
    /** Side length in pixels of each stored map region texture. */
    public static final int REGION_SIZE = 512;

    /**
     * Textures are only freed in tick once more than this many regions hold one.
     */
    private static final int MAX_TEXTURES = 64;
    /**
     * tick uses this as the interval between periodic saves.
     */
    private static final long UNLOAD_DELAY_MS = 30_000L;

    /**
     * The thread is a daemon, so pending reads and writes do not keep the JVM alive at exit.
     */
    private static final ExecutorService ioExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Amethyst world map");

                thread.setDaemon(true);

                return thread;
            });

    private static final class Region {
        final int regionX;
        final int regionZ;
        /**
         * Row-major ARGB pixels at index z * 512 + x; 0 means nothing is known for that pixel,
         * which both putColors and the disk merge rely on.
         */
        final int[] pixels = new int[REGION_SIZE * REGION_SIZE];

        /**
         * Set only by the load callback after any saved image is merged; saveRegions skips regions
         * not yet loaded, so an unmerged buffer never replaces the file.
         */
        volatile boolean loaded;
        boolean loading;
        boolean dirty;
        boolean needsUpload = true;
        /**
         * Stays true until putColors writes or a saved image is read, so a region without data
         * yields no texture and is not listed as known.
         */
        boolean empty = true;

        class_1043 texture;
        class_2960 textureId;

        /**
         * Refreshed by getRegionTexture; tick compares it with the clock to free idle textures and
         * regions.
         */
        long lastAccessTime;

        Region(int regionX, int regionZ) {
            this.regionX = regionX;
            this.regionZ = regionZ;
        }
    }

    private static final Map<Long, Region> regions = new HashMap<>();
    private static final Set<Long> savedRegions = new HashSet<>();

    private static String worldKey;
    private static Path directory;

    private static long lastSaveTime;
    private static int texturesCreatedThisFrame;
    private static long frameStamp;

    private WorldMapCache() {
    }

    /**
     * Puts x in the high 32 bits and z in the low 32; masking z stops its sign bits from spreading
     * upward. Example: x = -1, z = 2 gives 0xFFFFFFFF00000002, which getKnownRegions splits back
     * into -1 and 2.
     */
    private static long packKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * Returns whether a world directory is set, rebuilding all state when the key changes; a null
     * server id yields a null key, and every caller then does nothing.
     */
    private static boolean updateWorld() {
        String server = WaypointStore.getServerId();
        // Each run of characters other than lowercase letters, digits, dot, underscore and hyphen
        // becomes one underscore, so "My World" becomes "_y_orld".
        String newWorldKey = server == null ? null : server + "/" + WaypointStore.getWorldName().replaceAll("[^a-z0-9._-]+", "_");

        if (Objects.equals(newWorldKey, worldKey)) {
            return directory != null;
        }

        // Queued while directory still names the old folder; each write task captures its own
        // path, so it lands there even after the fields change.
        saveRegions(false);

        for (Region region : regions.values()) {
            unloadTexture(region);
        }

        regions.clear();
        savedRegions.clear();

        worldKey = newWorldKey;
        directory = newWorldKey == null ? null : ConfigPaths.configDir.resolve("worldmap").resolve(newWorldKey);

        // Saved files are only recorded here; their pixels are read lazily when a region is
        // requested.
        for (int[] coordinate : scanSavedRegions()) {
            savedRegions.add(packKey(coordinate[0], coordinate[1]));
        }

        return directory != null;
    }

    /**
     * Stores a chunk's 16 by 16 ARGB samples in its region's pixel buffer.
     */
    public static void putColors(int chunkX, int chunkZ, int[] colors) {
        if (!updateWorld()) return;

        // A region spans 32 by 32 chunks. Shift and mask also work for negatives: chunkX = -1
        // gives region -1 and left = 31 * 16 = 496.
        Region region = getRegion(chunkX >> 5, chunkZ >> 5, true);
        int left = (chunkX & 31) * 16;
        int top = (chunkZ & 31) * 16;

        for (int row = 0; row < 16; row++) {
            for (int column = 0; column < 16; column++) {
                // Zero samples leave the pixel untouched, so partial chunk data never erases known
                // pixels.
                int color = colors[row << 4 | column];
                if (color != 0) {
                    region.pixels[(top + row) * REGION_SIZE + left + column] = color;
                }
            }
        }

        region.empty = false;
        region.dirty = true;
        region.needsUpload = true;
    }

    private static Region getRegion(int regionX, int regionZ, boolean create) {
        long key = packKey(regionX, regionZ);
        Region region = regions.get(key);

        if (region == null && create) {
            region = new Region(regionX, regionZ);
            regions.put(key, region);
        }

        // Creating a region, or finding one not yet loaded, starts its background read; until it
        // finishes the region holds only what putColors wrote.
        if (region != null && !region.loaded && !region.loading) {
            loadRegion(region);
        }

        return region;
    }

    private static void loadRegion(Region region) {
        region.loading = true;

        Path target = directory.resolve(region.regionX + "_" + region.regionZ + ".png");
        // Captured so the callback can tell whether the world changed while the read was pending.
        String loadedWorld = worldKey;

        ioExecutor.execute(() -> {
            int[] image = null;

            try {
                if (Files.isRegularFile(target)) {
                    BufferedImage bufferedImage = ImageIO.read(target.toFile());
                    // Files that fail to decode or have another size are treated like a missing
                    // file.
                    if (bufferedImage != null
                            && bufferedImage.getWidth() == REGION_SIZE
                            && bufferedImage.getHeight() == REGION_SIZE) {
                        image = bufferedImage.getRGB(0, 0, REGION_SIZE, REGION_SIZE, null, 0, REGION_SIZE);
                    }
                }
            } catch (Exception exception) {
                System.err.println("[amethyst] cannot read world map " + target + ": " + exception);
            }

            int[] loadedImage = image;

            class_310.method_1551().execute(() -> {
                // A result for a world that has since been replaced is dropped; updateWorld
                // already removed that region from the map.
                if (!loadedWorld.equals(worldKey)) return;

                if (loadedImage != null) {
                    for (int i = 0; i < loadedImage.length; i++) {
                        // In-memory pixels win: disk pixels only fill slots that are still 0 and
                        // only when their alpha is non-zero, so colours captured during the read
                        // are kept.
                        if (region.pixels[i] == 0 && loadedImage[i] >>> 24 != 0) {
                            region.pixels[i] = loadedImage[i];
                        }
                    }

                    region.empty = false;
                    region.needsUpload = true;
                }

                // Set even when the file was missing or unreadable, so the region becomes eligible
                // for saving.
                region.loaded = true;
                region.loading = false;
            });
        });
    }

    /**
     * Returns {x, z} pairs from saved files plus non-empty in-memory regions, with duplicates
     * merged through the key set; order is unspecified.
     */
    public static List<int[]> getKnownRegions() {
        List<int[]> result = new ArrayList<>();
        if (!updateWorld()) return result;

        Set<Long> allKeys = new HashSet<>(savedRegions);

        for (Region region : regions.values()) {
            if (!region.empty) {
                allKeys.add(packKey(region.regionX, region.regionZ));
            }
        }

        for (long key : allKeys) {
            result.add(new int[] {(int) (key >> 32), (int) key});
        }

        return result;
    }

    private static List<int[]> scanSavedRegions() {
        List<int[]> result = new ArrayList<>();

        if (directory == null || !Files.isDirectory(directory)) {
            return result;
        }

        try (Stream<Path> files = Files.list(directory)) {
            files.forEach(file -> {
                String name = file.getFileName().toString();
                if (!name.endsWith(".png")) return;

                // "-2_5.png" gives {-2, 5}; names that do not split into two integers throw inside
                // the try and are skipped, and "*.png.tmp" files fail the suffix check.
                String[] parts = name.substring(0, name.length() - 4).split("_");

                try {
                    result.add(new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])});
                } catch (RuntimeException ignored) {
                }
            });
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Returns null when there is no world, the region has no data, or it is neither in memory nor
     * saved; a region is created here only if a saved file exists.
     */
    public static class_2960 getRegionTexture(int regionX, int regionZ) {
        if (!updateWorld()) return null;

        // Frames are 16 ms buckets of nanoTime. At most 3 refills happen per bucket, but a missing
        // texture is always created and filled.
        long currentFrame = System.nanoTime() / 16_000_000L;

        if (currentFrame != frameStamp) {
            frameStamp = currentFrame;
            texturesCreatedThisFrame = 0;
        }

        Region region = getRegion(regionX, regionZ, savedRegions.contains(packKey(regionX, regionZ)));
        if (region == null) return null;

        region.lastAccessTime = System.currentTimeMillis();
        if (region.empty) return null;

        if (region.texture == null
                || region.needsUpload && texturesCreatedThisFrame < 3) {
            if (region.texture == null) {
                region.texture = new class_1043(
                        () -> "Amethyst world map",
                        REGION_SIZE,
                        REGION_SIZE,
                        true
                );
                // The offset keeps the path free of minus signs for regions above -100000: region
                // -3 becomes 99997.
                region.textureId = class_2960.method_60655(
                        "amethyst",
                        "worldmap/" + (region.regionX + 100_000) + "_" + (region.regionZ + 100_000)
                );

                // unloadTexture later releases it through the same textureId.
                class_310.method_1551().method_1531().method_4616(region.textureId, region.texture);
            }

            class_1011 image = region.texture.method_4525();

            if (image != null) {
                // Copies all 262,144 pixels into the texture's image, hence the per-bucket limit
                // on refills.
                for (int y = 0; y < REGION_SIZE; y++) {
                    for (int x = 0; x < REGION_SIZE; x++) {
                        image.method_61941(x, y, region.pixels[y * REGION_SIZE + x]);
                    }
                }

                region.texture.method_4524();
            }

            region.needsUpload = false;
            texturesCreatedThisFrame++;
        }

        return region.textureId;
    }

    /**
     * Uses 512 pixels per region, so x = -1 gives region -1, column 511. No updateWorld call and
     * no load, so regions not in memory read as 0.
     */
    public static int getColor(int x, int z) {
        Region region = regions.get(packKey(x >> 9, z >> 9));
        return region == null ? 0 : region.pixels[(z & 511) * REGION_SIZE + (x & 511)];
    }

    public static void tick() {
        long now = System.currentTimeMillis();

        if (now - lastSaveTime > UNLOAD_DELAY_MS) {
            lastSaveTime = now;
            saveRegions(false);
        }

        int textureCount = 0;
        for (Region region : regions.values()) {
            if (region.texture != null) textureCount++;
        }

        // Above the cap, every texture idle for over 10 seconds is freed, which can drop the count
        // well below 64.
        if (textureCount > MAX_TEXTURES) {
            for (Region region : regions.values()) {
                if (region.texture != null && now - region.lastAccessTime > 10_000L) {
                    unloadTexture(region);
                }
            }
        }

        Iterator<Region> iterator = regions.values().iterator();

        while (iterator.hasNext()) {
            Region region = iterator.next();

            // Only idle, clean, loaded regions without a texture go, and only while more than 128
            // remain; the size is rechecked each step, so removal stops at 128.
            if (!region.dirty
                    && region.loaded
                    && region.texture == null
                    && now - region.lastAccessTime > 120_000L
                    && regions.size() > 128) {
                iterator.remove();
            }
        }
    }

    private static void unloadTexture(Region region) {
        if (region.texture != null) {
            class_310.method_1551().method_1531().method_4615(region.textureId);
            region.texture = null;
            // The next getRegionTexture call then creates and fills a fresh texture.
            region.needsUpload = true;
        }
    }

    public static void saveRegions(boolean synchronous) {
        if (directory == null) return;

        Path targetDirectory = directory;
        List<Runnable> tasks = new ArrayList<>();

        for (Region region : regions.values()) {
            // dirty is cleared and savedRegions updated before the write runs; a failed write is
            // only logged.
            if (!region.dirty || !region.loaded) continue;

            region.dirty = false;
            savedRegions.add(packKey(region.regionX, region.regionZ));

            // The snapshot keeps later putColors calls from changing the image while the I/O
            // thread encodes it.
            int[] pixels = region.pixels.clone();
            Path target = targetDirectory.resolve(region.regionX + "_" + region.regionZ + ".png");

            tasks.add(() -> {
                try {
                    Files.createDirectories(targetDirectory);

                    BufferedImage image = new BufferedImage(
                            REGION_SIZE,
                            REGION_SIZE,
                            BufferedImage.TYPE_INT_ARGB
                    );

                    image.setRGB(0, 0, REGION_SIZE, REGION_SIZE, pixels, 0, REGION_SIZE);

                    // Encoding goes to a sibling .tmp file, so the target is replaced only after
                    // the PNG is fully written.
                    Path temp = target.resolveSibling(target.getFileName() + ".tmp");
                    ImageIO.write(image, "png", temp.toFile());
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception exception) {
                    System.err.println("[amethyst] cannot save world map " + target + ": " + exception);
                }
            });
        }

        for (Runnable task : tasks) {
            ioExecutor.execute(task);
        }

        // The single I/O thread runs tasks in order, so waiting on a trailing empty task means
        // every earlier queued save has been written.
        if (synchronous) {
            try {
                ioExecutor.submit(() -> { }).get();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ignored) {
            }
        }
    }
}

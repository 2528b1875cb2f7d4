package dev.amethyst.client.map;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_1163;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3620;
import net.minecraft.class_638;

/**
 * Top-down block colors of the loaded world, cached chunk by chunk. Each cell is an
 * ARGB int, 0 for unknown. Chunks near the player refresh more often than far ones,
 * and each change (dimension, cave mode, changed colors) ticks a version so the
 * minimap can rebuild its image.
 */
public final class ChunkColorMap {
    /**
     * One 16x16 chunk, cell n is x + z * 16, with the time of its last refresh in ms.
     */
    private static final class ChunkColumn {
        final int[] colors = new int[256];
        long lastUpdated;
    }

    /** Told each time a chunk's surface colors were taken (not in cave mode). */
    public interface ChunkListener {
        void chunk(int chunkX, int chunkZ, int[] colors);
    }

    private final Map<Long, ChunkColumn> chunks = new HashMap<>();
    private final class_2338.class_2339 pos = new class_2338.class_2339();
    /** Scratch surface heights for one chunk plus its north neighbor row for shading. */
    private final int[] columnHeights = new int[16 * 17];
    /** Fired whenever a chunk's top-down colors are taken. */
    private ChunkListener listener;
    /** Multiplier on the refresh intervals, at least 1. */
    private int refreshScale = 1;
    private String dimensionKey = "";
    private boolean caveMode;
    private int caveY;
    private int version;

    private static long chunkKey(int chunkX, int chunkZ) {
        // chunkX fills the high 32 bits and chunkZ is masked into the low 32, so a negative Z
        // cannot spill into X. Casting back with (int)(key >> 32) and (int) key recovers both,
        // e.g. chunk (-1, -1) gives all 64 bits set.
        return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
    }

    public int getColor(int worldX, int worldZ) {
        ChunkColumn chunk = chunks.get(chunkKey(worldX >> 4, worldZ >> 4));
        // The "& 15" picks the cell within the chunk even for negative coordinates. For example,
        // worldX -1 lands in chunk -1, cell x 15.
        return chunk == null ? 0 : chunk.colors[((worldZ & 15) << 4) | (worldX & 15)];
    }

    /**
     * getColor with a one-entry chunk memo for pixel loops.
     */
    private long lastKey = Long.MIN_VALUE;
    private int[] lastColumns;

    /**
     * The memo holds the array of a chunk that may later be removed, so lastKey must be reset
     * whenever the map changes, as clear and update do.
     */
    public int getCachedColor(int worldX, int worldZ) {
        long key = chunkKey(worldX >> 4, worldZ >> 4);
        if (key != lastKey) {
            lastKey = key;
            ChunkColumn chunk = chunks.get(key);
            lastColumns = chunk == null ? null : chunk.colors;
        }
        return lastColumns == null ? 0 : lastColumns[((worldZ & 15) << 4) | (worldX & 15)];
    }

    public ChunkColorMap setListener(ChunkListener listener) {
        this.listener = listener;
        return this;
    }

    public ChunkColorMap setIntervalScale(int scale) {
        this.refreshScale = Math.max(1, scale);
        return this;
    }

    /** Drops every cached chunk. */
    public void clear() {
        lastKey = Long.MIN_VALUE;
        chunks.clear();
        version++;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Fills or refreshes chunks around the player, at most maxChunks per call.
     * Near chunks refresh more often than far ones.
     */
    public void update(class_638 world, int centerX, int centerY, int centerZ, boolean caveMode, int radius, int maxChunks) {
        lastKey = Long.MIN_VALUE; // the map may change below
        String key = world.method_27983().method_29177().toString();
        // A new dimension or a cave mode toggle makes every cell invalid. This is also where the Y
        // level for cave scans is fixed.
        if (!key.equals(dimensionKey) || caveMode != this.caveMode) {
            chunks.clear();
            version++;
            dimensionKey = key;
            this.caveMode = caveMode;
            this.caveY = centerY;
        } else if (caveMode && Math.abs(centerY - caveY) > 6) {
            // caveY moves only after a shift of more than 6 blocks, so small steps keep scanning
            // at the old level. A lastUpdated of 0 makes each chunk due again.
            caveY = centerY; // the level moved a lot: every chunk is stale
            for (ChunkColumn chunk : chunks.values()) {
                chunk.lastUpdated = 0;
            }
        }

        int centerChunkX = centerX >> 4;
        int centerChunkZ = centerZ >> 4;
        // Only chunks beyond radius + 8 in Chebyshev distance are pruned, so the map can stay
        // above 4096 while all its chunks are that close.
        if (chunks.size() > 4096) {
            // hard cap: only prune when there are too many, dropping the far chunks
            Iterator<Map.Entry<Long, ChunkColumn>> iterator = chunks.entrySet().iterator();
            while (iterator.hasNext()) {
                long chunkKey = iterator.next().getKey();
                int chunkX = (int) (chunkKey >> 32);
                int chunkZ = (int) chunkKey;
                if (Math.max(Math.abs(chunkX - centerChunkX), Math.abs(chunkZ - centerChunkZ)) > radius + 8) {
                    iterator.remove();
                }
            }
        }

        // spiral out from the player so the near chunks fill in first
        int updated = 0;
        long now = System.currentTimeMillis();
        for (int ring = 0; ring <= radius && updated < maxChunks; ring++) {
            for (int dz = -ring; dz <= ring && updated < maxChunks; dz++) {
                for (int dx = -ring; dx <= ring && updated < maxChunks; dx++) {
                    // Every ring loops over its full square but keeps only the border cells; ring
                    // 0 is the player's chunk alone.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    // Unloaded chunks are skipped and keep whatever colors they last had.
                    if (!world.method_8393(chunkX, chunkZ)) {
                        continue;
                    }
                    long chunkKey = chunkKey(chunkX, chunkZ);
                    ChunkColumn chunk = chunks.get(chunkKey);
                    // near-row chunks every 1.5 s, mid-ring every 4 s, the far rows every
                    // 15 s, all times the refresh scale
                    long interval = (ring <= 1 ? 1500L : ring <= 3 ? 4000L : 15000L) * refreshScale;
                    // For example, ring 2 with refresh scale 3 waits 4000 * 3 = 12000 ms between
                    // refreshes.
                    if (chunk != null && now - chunk.lastUpdated < interval) {
                        continue;
                    }
                    if (chunk == null) {
                        chunk = new ChunkColumn();
                        chunks.put(chunkKey, chunk);
                    }
                    // The version ticks only when at least one cell's color differs. Cave scans
                    // use the stored caveY rather than the current Y.
                    if (fillColumns(world, chunkX, chunkZ, chunk, caveMode ? caveY : centerY)) {
                        version++;
                    }
                    chunk.lastUpdated = now;
                    // The listener receives the cache's own array, which later refreshes overwrite
                    // in place.
                    if (!this.caveMode && listener != null) {
                        listener.chunk(chunkX, chunkZ, chunk.colors);
                    }
                    // Every scanned chunk counts toward maxChunks, whether or not its colors
                    // changed.
                    updated++;
                }
            }
        }
    }

    /** Returns true when any column changed. */
    private boolean fillColumns(class_638 world, int chunkX, int chunkZ, ChunkColumn chunk, int centerY) {
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        // heights for the chunk plus the row to its north, which feeds the Y shading
        for (int ringZ = -1; ringZ < 16; ringZ++) {
            for (int ringX = 0; ringX < 16; ringX++) {
                // Row 0 holds z = -1, the last row of the northern neighbor, and rows 1 to 16 hold
                // this chunk, giving 17 rows of 16.
                columnHeights[(ringZ + 1) * 16 + ringX] = this.caveMode
                        ? findFloorY(world, baseX + ringX, baseZ + ringZ, centerY)
                        : findSurfaceY(world, baseX + ringX, baseZ + ringZ);
            }
        }
        boolean changed = false;
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int surfaceY = columnHeights[(localZ + 1) * 16 + localX];
                int northY = columnHeights[localZ * 16 + localX];
                // A column with no height becomes VOID_COLOR in cave mode but 0 (unknown) on the
                // surface.
                int color = surfaceY == Integer.MIN_VALUE
                        ? (this.caveMode ? VOID_COLOR : 0)
                        : columnColor(world, baseX + localX, surfaceY, baseZ + localZ, northY);
                int index = (localZ << 4) | localX;
                if (chunk.colors[index] != color) {
                    chunk.colors[index] = color;
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Topmost block with a map color, at most 12 blocks below the motion-blocking height. */
    private int findSurfaceY(class_638 world, int x, int z) {
        // The heightmap gives the first free Y above the column, hence the -1. The search then
        // goes at most 12 blocks down.
        int y = world.method_8624(class_2902.class_2903.field_13202, x, z) - 1;
        int bottom = world.method_31607();
        for (int steps = 0; steps < 12 && y >= bottom; steps++, y--) {
            class_2680 state = world.method_8320(pos.method_10103(x, y, z));
            if (state.method_26205(world, pos) != class_3620.field_16008) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** First solid block below open space, searched around the given level. */
    private int findFloorY(class_638 world, int x, int z, int centerY) {
        // The window runs from centerY + 2 down to just above centerY - 48, clamped to the world
        // height. For example, centerY 20 scans 22 down to -27. A floor needs open space above it,
        // so a solid block at the top is never returned.
        int top = Math.min(centerY + 2, world.method_31600());
        int bottom = Math.max(centerY - 48, world.method_31607());
        boolean sawOpen = false;
        for (int y = top; y > bottom; y--) {
            class_2680 state = world.method_8320(pos.method_10103(x, y, z));
            boolean solid = !state.method_26215() && state.method_26205(world, pos) != class_3620.field_16008;
            if (!solid) {
                sawOpen = true;
            } else if (sawOpen) {
                return y; // the floor under the open space
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Block texture color (map color as fallback) with Y shading. Biome tints on grass and
     * foliage, water shaded by its depth.
     */
    private int columnColor(class_638 world, int x, int y, int z, int northY) {
        pos.method_10103(x, y, z);
        class_3620 mapColor = world.method_8320(pos).method_26205(world, pos);
        int rgb;
        float shade;
        if (mapColor == class_3620.field_16019) {
            int depth = 1;
            // This counts water blocks downward, capped at 12, to choose the depth band for
            // shading.
            while (depth < 12 && world.method_8320(pos.method_10103(x, y - depth, z)).method_26205(world, pos) == class_3620.field_16019) {
                depth++;
            }
            // The depth loop moved pos, so it is set back to the surface block before the tint is
            // read.
            rgb = class_1163.method_4961(world, pos.method_10103(x, y, z));
            shade = depth <= 2 ? 1.0f : depth <= 5 ? 0.86f : depth <= 9 ? 0.72f : 0.60f;
        } else {
            class_2248 block = world.method_8320(pos).method_26204();
            int texture = BlockColors.getColor(block);
            int tint = BlockColors.tintKind(block);
            if ((tint >>> 24) != 0) {
                // Spruce and birch leaves have fixed colours.
                rgb = tint;
            } else if (texture != 0) {
                // Textured colour; grey grass and leaf textures take the biome tint.
                rgb = tint == BlockColors.TINT_NONE || !BlockColors.isGrayscale(texture) ? texture
                        : multiply(texture, tint == BlockColors.TINT_GRASS
                                ? class_1163.method_4962(world, pos) : class_1163.method_4966(world, pos));
            } else if (mapColor == class_3620.field_15999) {
                rgb = shadeColor(class_1163.method_4962(world, pos), 0.85f);
            } else if (mapColor == class_3620.field_16004) {
                rgb = shadeColor(class_1163.method_4966(world, pos), 0.8f);
            } else {
                rgb = mapColor.field_16011;
            }
            // Each cell is compared with its northern neighbor: higher gives 1.0, lower gives 0.7,
            // and equal or unknown gives 0.86.
            shade = (northY == Integer.MIN_VALUE || y == northY) ? 0.86f : (y > northY ? 1.0f : 0.7f);
        }
        // Alpha is forced opaque, so 0 stays reserved for unknown cells. shadeColor drops any
        // alpha in rgb.
        return 0xFF000000 | shadeColor(rgb, shade);
    }

    private static int multiply(int gray, int tint) {
        return (((gray >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255) << 16
                | (((gray >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255) << 8 | (gray & 0xFF) * (tint & 0xFF) / 255;
    }

    private static int shadeColor(int rgb, float shade) {
        // The clamp covers shades above 1. For example, 200 * 0.86 rounds to 172.
        int red = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * shade));
        int green = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * shade));
        int blue = Math.min(255, Math.round((rgb & 0xFF) * shade));
        return (red << 16) | (green << 8) | blue;
    }

    private static final int VOID_COLOR = 0xFF15151A;
}

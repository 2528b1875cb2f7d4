/*
 * Keeps a map from chunk coordinates to 16x16 arrays of opaque ARGB minimap colors, filled by
 * update, which walks loaded chunks outward from the player in square rings and re-samples each
 * stale one, up to a per-call budget. Sampling first records one height per block column, from the
 * surface heightmap or, in cave mode, from the first floor beneath open space near the player's
 * height. It then turns each height into a color using water depth or relief shading against the
 * north neighbor. colorAt and cachedColorAt read the arrays, while getRevision and the listener
 * tell callers when to redraw.
 */
package dev.amethyst.client.minimap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Caches per-chunk map colors around the player, sampled either from the surface
 * or, in cave mode, from the first solid floor below the player's height.
 */
public final class ChunkColorCache {
	/**
	 * Opaque dark fill for cave-mode columns where no floor was found; surface mode leaves such
	 * columns at 0, the same value colorAt returns for an unsampled chunk.
	 */
	private static final int DEFAULT_COLOR = 0xFF15151A;

	private static final class ChunkColumn {
		final int[] colors = new int[16 * 16];
		/**
		 * Milliseconds from System.currentTimeMillis at the last sample; update sets it to 0 to
		 * force a refresh on its next pass.
		 */
		long lastUpdate;
	}

	/** Notified when a chunk's surface colors were re-sampled. */
	public interface ChunkListener {
		void chunk(int chunkX, int chunkZ, int[] colors);
	}

	private final Map<Long, ChunkColumn> chunks = new HashMap<>();
	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
	/**
	 * Scratch heights for one chunk plus the row just north of it, reused by every updateColumn
	 * call; row 0 holds z = -1, so row z+1 is block row z.
	 */
	private final int[] heightBuffer = new int[17 * 16];
	private ChunkListener listener;
	private int refreshMultiplier = 1;
	private String dimensionId = "";
	private boolean caveMode;
	private int playerY;
	private int revision;

	private static long chunkKey(int cx, int cz) {
		// Packs cx into the high 32 bits and cz into the low 32; masking cz keeps a negative value
		// from setting the high bits, so update can split the key with key >> 32 and (int) key,
		// e.g. (-1, 2) gives 0xFFFFFFFF00000002.
		return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
	}

	/** Cached color for a world block (0 if not sampled yet). */
	public int colorAt(int x, int z) {
		ChunkColumn column = chunks.get(chunkKey(x >> 4, z >> 4));
		// The index is local z times 16 plus local x; x & 15 also handles negatives, so x = -1
		// lands in chunk -1 at local x 15.
		return column == null ? 0 : column.colors[((z & 15) << 4) | (x & 15)];
	}

	// One-entry column cache: consecutive lookups in the same chunk skip the map lookup.
	// Invalidated whenever the column map can change.
	private long lastKey = Long.MIN_VALUE;
	private int[] lastColumn;

	/** Cached color for a world block, reusing the last looked-up chunk; 0 when not sampled yet. */
	public int cachedColorAt(int x, int z) {
		long key = chunkKey(x >> 4, z >> 4);
		// A missing chunk is cached as a null array too, so it keeps reading 0 until update or
		// clear resets lastKey; colors are rewritten in place, so a cached array stays current.
		if (key != this.lastKey) {
			this.lastKey = key;
			ChunkColumn column = this.chunks.get(key);
			this.lastColumn = column == null ? null : column.colors;
		}
		return this.lastColumn == null ? 0 : this.lastColumn[((z & 15) << 4) | (x & 15)];
	}

	public ChunkColorCache setListener(ChunkListener listener) {
		this.listener = listener;
		return this;
	}

	public ChunkColorCache setRefreshMultiplier(int refreshMultiplier) {
		// Values below 1 become 1; the multiplier scales every ring interval, so 2 turns the
		// innermost 1500 ms into 3000 ms.
		this.refreshMultiplier = Math.max(1, refreshMultiplier);
		return this;
	}

	public void clear() {
		this.lastKey = Long.MIN_VALUE;
		this.chunks.clear();
		++this.revision;
	}

	/** Bumps whenever cached colors change. */
	public int getRevision() {
		return this.revision;
	}

	public void update(ClientLevel level, int centerX, int centerY, int centerZ, boolean caveMode, int radiusChunks, int maxRefreshPerTick) {
		// The map may gain or lose columns below, so the one-entry lookup cache is dropped first.
		this.lastKey = Long.MIN_VALUE;
		String newDimensionId = level.dimension().identifier().toString();
		// A new dimension or a switch between surface and cave sampling makes every cached color
		// meaningless, so the whole cache is discarded.
		if (!newDimensionId.equals(this.dimensionId) || caveMode != this.caveMode) {
			this.chunks.clear();
			++this.revision;
			this.dimensionId = newDimensionId;
			this.caveMode = caveMode;
			this.playerY = centerY;
		} else if (caveMode && Math.abs(centerY - this.playerY) > 6) {
			// In cave mode the sampling height follows the player only after a move of more than 6
			// blocks, which then marks every column stale; smaller moves keep the sampled layer
			// steady.
			this.playerY = centerY;
			for (ChunkColumn column : this.chunks.values()) {
				column.lastUpdate = 0L;
			}
		}

		int centerChunkX = centerX >> 4;
		int centerChunkZ = centerZ >> 4;
		// Once the cache grows large, drop columns well outside the radius.
		if (this.chunks.size() > 4096) {
			Iterator<Map.Entry<Long, ChunkColumn>> iterator = this.chunks.entrySet().iterator();
			while (iterator.hasNext()) {
				long key = iterator.next().getKey();
				int cx = (int) (key >> 32);
				int cz = (int) key;
				// Chebyshev distance in chunks: with a radius of 8, columns more than 16 chunks
				// away on either axis are dropped.
				if (Math.max(Math.abs(cx - centerChunkX), Math.abs(cz - centerChunkZ)) > radiusChunks + 8) {
					iterator.remove();
				}
			}
		}
		long now = System.currentTimeMillis();
		int refreshed = 0;

		// Rings grow outward from the player's chunk so the nearest chunks use the refresh budget
		// first; the two inner loops scan the whole square and skip cells not on the current
		// ring's edge.
		for (int ring = 0; ring <= radiusChunks && refreshed < maxRefreshPerTick; ++ring) {
			for (int dz = -ring; dz <= ring && refreshed < maxRefreshPerTick; ++dz) {
				for (int dx = -ring; dx <= ring && refreshed < maxRefreshPerTick; ++dx) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
						continue;
					}

					int cx = centerChunkX + dx;
					int cz = centerChunkZ + dz;
					if (!level.hasChunk(cx, cz)) {
						continue;
					}

					long key = chunkKey(cx, cz);
					ChunkColumn column = this.chunks.get(key);
					// Rings 0 and 1 refresh every 1500 ms, rings 2 and 3 every 4000 ms, and
					// farther rings every 15000 ms, before the multiplier.
					long interval = (ring <= 1 ? 1500L : ring <= 3 ? 4000L : 15000L) * this.refreshMultiplier;
					if (column == null || now - column.lastUpdate >= interval) {
						if (column == null) {
							column = new ChunkColumn();
							this.chunks.put(key, column);
						}

						if (updateColumn(level, cx, cz, column, caveMode ? this.playerY : centerY)) {
							++this.revision;
						}
						column.lastUpdate = now;
						// The listener receives the column's own array, only in surface mode, on
						// every refresh whether or not a color changed.
						if (!this.caveMode && this.listener != null) {
							this.listener.chunk(cx, cz, column.colors);
						}
						// Each refresh counts against maxRefreshPerTick even when nothing changed;
						// unloaded chunks skipped above do not count.
						++refreshed;
					}
				}
			}
		}
	}

	private boolean updateColumn(ClientLevel level, int cx, int cz, ChunkColumn column, int centerY) {
		int startX = cx << 4;
		int startZ = cz << 4;

		// Pre-sample heights for 16x17 columns (one extra row to the north for shading)
		for (int z = -1; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				heightBuffer[(z + 1) * 16 + x] = this.caveMode ? findSolidY(level, startX + x, startZ + z, centerY) : findSurfaceY(level, startX + x, startZ + z);
			}
		}

		boolean changed = false;
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				int height = heightBuffer[(z + 1) * 16 + x];
				int northHeight = heightBuffer[z * 16 + x];
				// A height of Integer.MIN_VALUE means no block was found; such cells get
				// DEFAULT_COLOR in cave mode or 0 on the surface.
				int color = height == Integer.MIN_VALUE ? (this.caveMode ? DEFAULT_COLOR : 0) : columnColor(level, startX + x, height, startZ + z, northHeight);
				int index = (z << 4) | x;
				if (column.colors[index] != color) {
					column.colors[index] = color;
					changed = true;
				}
			}
		}
		// update bumps the revision only when this is true.
		return changed;
	}

	private int findSurfaceY(ClientLevel level, int x, int z) {
		// The WORLD_SURFACE heightmap gives one above the top non-air block, hence the -1; the
		// scan then goes at most 12 blocks down past blocks whose map color is NONE.
		int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
		int minY = level.getMinY();
		for (int checked = 0; checked < 12 && y >= minY; ++checked, --y) {
			if (level.getBlockState(this.cursor.set(x, y, z)).getMapColor(level, this.cursor) != MapColor.NONE) {
				return y;
			}
		}
		return Integer.MIN_VALUE;
	}

	private int findSolidY(ClientLevel level, int x, int z, int centerY) {
		// Scans from two blocks above centerY down to just above centerY - 48, clamped to the
		// level; a solid block counts only after air or a NONE-colored block was seen above it, so
		// a ceiling at the start is skipped and the floor beneath open space is returned.
		int startY = Math.min(centerY + 2, level.getMaxY());
		int minY = Math.max(centerY - 48, level.getMinY());
		boolean exposedVoid = false;
		for (int y = startY; y > minY; --y) {
			BlockState state = level.getBlockState(this.cursor.set(x, y, z));
			boolean isVoid = state.isAir() || state.getMapColor(level, this.cursor) == MapColor.NONE;
			if (isVoid) {
				exposedVoid = true;
			} else if (exposedVoid) {
				return y;
			}
		}
		return Integer.MIN_VALUE;
	}

	private int columnColor(ClientLevel level, int x, int y, int z, int northY) {
		this.cursor.set(x, y, z);
		MapColor mapColor = level.getBlockState(this.cursor).getMapColor(level, this.cursor);
		int color;
		float shade;
		if (mapColor == MapColor.WATER) {
			// Depth 1-2 keeps full brightness, 3-5 gives 0.86, 6-9 gives 0.72 and 10-12 gives 0.6.
			int depth = 1;
			// Counts stacked water down to 12 blocks; this moves the shared cursor, which is set
			// back before the biome lookup.
			while (depth < 12 && level.getBlockState(this.cursor.set(x, y - depth, z)).getMapColor(level, this.cursor) == MapColor.WATER) {
				++depth;
			}
			this.cursor.set(x, y, z);
			color = BiomeColors.getAverageWaterColor(level, this.cursor);
			// Water gets darker with depth.
			shade = depth <= 2 ? 1.0F : (depth <= 5 ? 0.86F : (depth <= 9 ? 0.72F : 0.6F));
		} else {
			if (mapColor == MapColor.GRASS) {
				// Grass and plant tints are darkened here and again by the relief shade, so grass
				// on level ground ends at about 0.85 × 0.86 of its biome color.
				color = shade(BiomeColors.getAverageGrassColor(level, this.cursor), 0.85F);
			} else if (mapColor == MapColor.PLANT) {
				color = shade(BiomeColors.getAverageFoliageColor(level, this.cursor), 0.8F);
			} else {
				color = mapColor.col;
			}
			// Relief shading against the already-sampled north neighbor:
			// higher lit, level or unknown neutral, lower shaded.
			if (northY == Integer.MIN_VALUE || y == northY) {
				shade = 0.86F;
			} else if (y > northY) {
				shade = 1.0F;
			} else {
				shade = 0.7F;
			}
		}

		// Water gets no relief shading; the high byte is forced opaque because shade drops alpha.
		return 0xFF000000 | shade(color, shade);
	}

	private static int shade(int color, float factor) {
		// Each channel is scaled and rounded, e.g. 0x80FF40 at 0.5 gives 0x408020; the min keeps
		// factors above 1 from overflowing a channel.
		int r = Math.min(255, Math.round(((color >> 16) & 255) * factor));
		int g = Math.min(255, Math.round(((color >> 8) & 255) * factor));
		int b = Math.min(255, Math.round((color & 255) * factor));
		return (r << 16) | (g << 8) | b;
	}
}

package dev.amethyst.client.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_1163;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3620;
import net.minecraft.class_638;

/**
 * Samples loaded chunks into per-chunk ARGB colour arrays and keeps that cache
 * after the player moves away. Colours come from the game's block map colours,
 * shaded by water depth or by the height of the neighbouring column to the north.
 */
public final class ShadeMap {
	private static final int FALLBACK_COLOR = 0xFF15151A;

	/**
	 * colors is indexed (z << 4) | x within the chunk, giving 16x16 = 256 entries.
	 */
	private static final class ChunkData {
		final int[] colors = new int[256];
		long updatedAt;
	}

	public interface Listener {
		/** Called after a surface chunk is refreshed; cave samples are not reported. */
		void chunk(int chunkX, int chunkZ, int[] colors);
	}

	private final Map<Long, ChunkData> cache = new HashMap<>();
	/**
	 * Shared mutable cursor. The world calls below read the position it currently holds, so each
	 * call must follow the matching method_10103.
	 */
	private final class_2338.class_2339 cursor = new class_2338.class_2339();
	private final int[] heightBuffer = new int[17 * 16];
	private Listener listener;
	private int refreshFactor = 1;
	private String dimensionKey = "";
	private boolean cavesVisible;
	private int lastY;

	/**
	 * X fills the high 32 bits and Z the low 32 bits. Masking Z stops its sign extension from
	 * overwriting X. For example, chunk (1, -1) becomes 0x00000001FFFFFFFF.
	 */
	private static long chunkKey(int chunkX, int chunkZ) {
		return (long) chunkX << 32 ^ (chunkZ & 0xFFFFFFFFL);
	}

	/** ARGB colour at a world block column, or 0 when that chunk had not been sampled. */
	public int colorAt(int x, int z) {
		// >> 4 floors negative coordinates. For example, x = -1 is chunk -1, column 15.
		ChunkData data = cache.get(chunkKey(x >> 4, z >> 4));
		return data == null ? 0 : data.colors[((z & 15) << 4) | (x & 15)];
	}

	/**
	 * lastColors holds a reference to a cached array, so lastKey must be reset whenever entries
	 * may be removed. Long.MIN_VALUE marks that nothing is remembered.
	 */
	private long lastKey = Long.MIN_VALUE;
	private int[] lastColors;

	/** Same answer as colorAt, but remembers the chunk of the previous lookup. */
	public int cachedColorAt(int x, int z) {
		long key = chunkKey(x >> 4, z >> 4);
		if (key != lastKey) {
			lastKey = key;
			ChunkData data = cache.get(key);
			lastColors = data == null ? null : data.colors;
		}
		return lastColors == null ? 0 : lastColors[((z & 15) << 4) | (x & 15)];
	}

	/** Sets the listener told about refreshed surface chunks. */
	public ShadeMap setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	/** Multiplies the refresh intervals; never less than 1. */
	public ShadeMap setRefreshFactor(int factor) {
		refreshFactor = Math.max(1, factor);
		return this;
	}

	/** Drops every cached column; the next update refills from loaded chunks. */
	public void clear() {
		// Forget the chunk remembered by cachedColorAt.
		lastKey = Long.MIN_VALUE;
		cache.clear();
	}

	/** Refreshes cached chunks around the player from the client world, at most sampleBudget chunks per call. */
	public void update(class_638 world, int playerX, int playerY, int playerZ, boolean inCave, int chunkRadius, int sampleBudget) {
		lastKey = Long.MIN_VALUE;
		String key = world.method_27983().method_29177().toString();
		// Cave samples depend on player Y. In cave mode, a move of more than 6 blocks from the Y
		// recorded at the last reset rebuilds the cache, as do a dimension change and a cave
		// toggle.
		if (!key.equals(dimensionKey) || inCave != cavesVisible
				|| (inCave && Math.abs(playerY - lastY) > 6)) {
			cache.clear();
			dimensionKey = key;
			cavesVisible = inCave;
			lastY = playerY;
		}
		// Once the cache grows large, evict entries far from the player.
		int centerChunkX = playerX >> 4;
		int centerChunkZ = playerZ >> 4;
		if (cache.size() > 4096) {
			Iterator<Map.Entry<Long, ChunkData>> evictions = cache.entrySet().iterator();
			while (evictions.hasNext()) {
				long entryKey = evictions.next().getKey();
				// An arithmetic shift recovers X, and the int cast keeps the low 32 bits as Z.
				int entryChunkX = (int) (entryKey >> 32);
				int entryChunkZ = (int) entryKey;
				int distance = Math.max(Math.abs(entryChunkX - centerChunkX), Math.abs(entryChunkZ - centerChunkZ));
				// Chebyshev distance. Chunks within chunkRadius + 8 are kept.
				if (distance > chunkRadius + 8) evictions.remove();
			}
		}
		long now = System.currentTimeMillis();
		int done = 0;
		// Rings go outward, so the budget is spent on the nearest chunks first. Each ring walks
		// its full square and skips the interior.
		for (int ring = 0; ring <= chunkRadius && done < sampleBudget; ring++) {
			for (int dz = -ring; dz <= ring && done < sampleBudget; dz++) {
				for (int dx = -ring; dx <= ring && done < sampleBudget; dx++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
					int chunkX = centerChunkX + dx;
					int chunkZ = centerChunkZ + dz;
					// Unloaded chunks keep whatever they held before.
					if (!world.method_8393(chunkX, chunkZ)) continue;
					long entryKey = chunkKey(chunkX, chunkZ);
					ChunkData data = cache.get(entryKey);
					// Nearer rings refresh faster. With a factor of 2, a chunk at ring 5 is
					// resampled after 30 s.
					long freshMillis = (ring <= 1 ? 1500L : ring <= 3 ? 4000L : 15000L) * refreshFactor;
					if (data != null && now - data.updatedAt < freshMillis) continue;
					if (data == null) {
						data = new ChunkData();
						cache.put(entryKey, data);
					}
					fillChunk(world, chunkX, chunkZ, data, playerY);
					data.updatedAt = now;
					// Surface mode only. The listener receives the live array, which the next
					// refresh of that chunk overwrites.
					if (!cavesVisible && listener != null) listener.chunk(chunkX, chunkZ, data.colors);
					done++;
				}
			}
		}
	}

	/** Samples the 16x16 columns of one chunk into its colour array. */
	private void fillChunk(class_638 world, int chunkX, int chunkZ, ChunkData data, int playerY) {
		int originX = chunkX << 4;
		int originZ = chunkZ << 4;
		// Cache the heights of the chunk and of the row just north of it
		// so each column compares against its neighbour without re-querying the world.
		for (int dz = -1; dz < 16; dz++) {
			for (int dx = 0; dx < 16; dx++) {
				heightBuffer[(dz + 1) * 16 + dx] = cavesVisible
						? findFloor(world, originX + dx, originZ + dz, playerY)
						: surfaceHeight(world, originX + dx, originZ + dz);
			}
		}
		for (int dz = 0; dz < 16; dz++) {
			for (int dx = 0; dx < 16; dx++) {
				int y = heightBuffer[(dz + 1) * 16 + dx];
				int northY = heightBuffer[dz * 16 + dx];
				// Columns without a height use a dark fallback in cave mode. On the surface they
				// use 0, the same value as an unsampled chunk.
				data.colors[(dz << 4) | dx] = y == Integer.MIN_VALUE
						? (cavesVisible ? FALLBACK_COLOR : 0)
						: columnColor(world, originX + dx, y, originZ + dz, northY);
			}
		}
	}

	/** Top block with a map colour, searching at most 12 blocks down from the heightmap; MIN_VALUE if none. */
	private int surfaceHeight(class_638 world, int x, int z) {
		int y = world.method_8624(class_2902.class_2903.field_13202, x, z) - 1;
		int bottom = world.method_31607();
		for (int steps = 0; steps < 12 && y >= bottom; steps++, y--) {
			if (world.method_8320(cursor.method_10103(x, y, z)).method_26205(world, cursor) != class_3620.field_16008) return y;
		}
		return Integer.MIN_VALUE;
	}

	/** First solid block below open space, scanning from just above the player down to 48 blocks below; MIN_VALUE if none. */
	private int findFloor(class_638 world, int x, int z, int playerY) {
		int top = Math.min(playerY + 2, world.method_31600());
		int bottom = Math.max(playerY - 48, world.method_31607());
		boolean airSeen = false;
		// A solid block counts only below an open block, so a column starting inside rock reports
		// the next cave floor beneath it.
		for (int y = top; y > bottom; y--) {
			class_2680 state = world.method_8320(cursor.method_10103(x, y, z));
			boolean open = state.method_26215() || state.method_26205(world, cursor) == class_3620.field_16008;
			if (open) airSeen = true;
			else if (airSeen) return y;
		}
		return Integer.MIN_VALUE;
	}

	private int columnColor(class_638 world, int x, int y, int z, int northY) {
		class_2680 state = world.method_8320(cursor.method_10103(x, y, z));
		class_3620 column = state.method_26205(world, cursor);
		int color;
		float shade;
		if (column == class_3620.field_16019) {
			// Count the water depth below the surface, up to 12 blocks.
			int water = 1;
			// The depth counts the surface block, so the shading steps are 1–2 blocks full, 3–5 at
			// 0.86, 6–9 at 0.72, and 10–12 at 0.60.
			while (water < 12 && world.method_8320(cursor.method_10103(x, y - water, z)).method_26205(world, cursor) == class_3620.field_16019) {
				water++;
			}
			// Biome water colour, darker the deeper the water.
			cursor.method_10103(x, y, z);
			color = class_1163.method_4961(world, cursor);
			shade = water <= 2 ? 1f : water <= 5 ? 0.86f : water <= 9 ? 0.72f : 0.60f;
		} else {
			if (column == class_3620.field_15999) color = shade(class_1163.method_4962(world, cursor), 0.85f);
			else if (column == class_3620.field_16004) color = shade(class_1163.method_4966(world, cursor), 0.80f);
			else color = column.field_16011;
			// Columns higher than their north neighbour are lit. Equal or unknown neighbours are
			// 0.86, and lower ones are 0.7.
			shade = northY == Integer.MIN_VALUE || y == northY ? 0.86f : y > northY ? 1f : 0.7f;
		}
		return 0xFF000000 | shade(color, shade);
	}

	/**
	 * Drops alpha and clamps each channel at 255. For example, 0x808080 at 0.7 gives 0x5A5A5A.
	 */
	private static int shade(int color, float factor) {
		int red = Math.min(255, Math.round(((color >> 16) & 255) * factor));
		int green = Math.min(255, Math.round(((color >> 8) & 255) * factor));
		int blue = Math.min(255, Math.round((color & 255) * factor));
		return (red << 16) | (green << 8) | blue;
	}
}

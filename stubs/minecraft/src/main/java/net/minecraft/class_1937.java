package net.minecraft;

/** Stand-in for Minecraft's class_1937 (World): plain state, no game logic. */
public abstract class class_1937 implements class_1920 {
        /** setBlockState(pos, state, flags) */
        public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
            blocks.put(java.util.List.of(pos.x, pos.y, pos.z), state);
            return true;
        }
    /** Block entities by position (absent = none). */
    public final java.util.Map<Long, class_2586> blockEntities = new java.util.HashMap<>();
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos.method_10063());
    }
    /** tickBlockEntities: each block entity's ticker (chests, ender chests and shulker boxes move their lids). */
    public void method_18471() {
        for (class_2586 entity : new java.util.ArrayList<>(blockEntities.values())) {
            class_2680 state = method_8320(entity.pos);
            if (entity instanceof class_2595 chest) class_2595.method_31670(this, entity.pos, state, chest);
            else if (entity instanceof class_2611 enderChest) class_2611.method_31689(this, entity.pos, state, enderChest);
            else if (entity instanceof class_2627 box) class_2627.method_31694(this, entity.pos, state, box);
        }
    }
    /** isClient */
    public boolean isClient = true;
    public boolean method_8608() {
        return isClient;
    }
    /** Rain and thunder levels (the host sets them). */
    public float rainGradient;
    public float thunderGradient;
    /** getRainGradient */
    public float method_8430(float tickDelta) {
        return rainGradient;
    }
    /** getThunderGradient */
    public float method_8478(float tickDelta) {
        return thunderGradient;
    }
    public class_5321<class_1937> registryKey = new class_5321<>(class_2960.method_60656("overworld"));
    public class_5321<class_1937> method_27983() {
        return registryKey;
    }
    /** Loaded chunks, keyed as ChunkPos.toLong: x in the low 32 bits, z in the high 32 bits. */
    public final java.util.Set<Long> loadedChunks = new java.util.HashSet<>();
    /** An endless flat world: every chunk is loaded unless this is false (then only loadedChunks). */
    public boolean everyChunkLoaded = true;
    public boolean method_8393(int chunkX, int chunkZ) {
        return everyChunkLoaded || loadedChunks.contains(((long) chunkX & 0xFFFFFFFFL) | ((long) chunkZ & 0xFFFFFFFFL) << 32);
    }
    /** Block states by List.of(x, y, z); every other position holds groundState below surfaceY, else emptyState. */
    public final java.util.Map<java.util.List<Integer>, class_2680> blocks = new java.util.HashMap<>();
    public class_2680 emptyState = new class_2680();
    /** The flat terrain's block, filling every position below surfaceY. */
    public class_2680 groundState = class_2246.field_10219.method_9564();
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(java.util.List.of(pos.x, pos.y, pos.z), pos.y < surfaceY ? groundState : emptyState);
    }
    /** The top of the flat terrain, where the player stands at y 0. */
    public int surfaceY = 0;
    /** The heightmap: the first free y above the column, surfaceY or above the highest block set there. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        int top = surfaceY;
        for (java.util.Map.Entry<java.util.List<Integer>, class_2680> block : blocks.entrySet()) {
            java.util.List<Integer> at = block.getKey();
            if (at.get(0) == x && at.get(2) == z && !block.getValue().method_26215()) top = Math.max(top, at.get(1) + 1);
        }
        return top;
    }
    public int bottomY = -64;
    public int method_31607() {
        return bottomY;
    }
    public int topY = 319;
    public int method_31600() {
        return topY;
    }
    public class_2874 dimensionType = new class_2874();
    public class_2874 method_8597() {
        return dimensionType;
    }
    public int ambientDarkness;
    public int method_8594() {
        return ambientDarkness;
    }
    public class_6880<class_1959> biome = new class_6880<>(new class_1959());
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biome;
    }
    /** The entities in this world (the host fills it). */
    public final java.util.List<class_1297> entities = new java.util.ArrayList<>();
    public class_5819 random = () -> 0.5F;
    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) {
            if (entity.method_5628() == id) return entity;
        }
        return null;
    }
    public <T extends class_1297> java.util.List<T> method_8390(Class<T> type, class_238 box, java.util.function.Predicate<? super T> predicate) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (class_1297 entity : entities) {
            if (type.isInstance(entity) && entity.method_5829().field_1320 >= box.field_1323 && entity.method_5829().field_1323 <= box.field_1320
                    && entity.method_5829().field_1325 >= box.field_1322 && entity.method_5829().field_1322 <= box.field_1325
                    && entity.method_5829().field_1324 >= box.field_1321 && entity.method_5829().field_1321 <= box.field_1324
                    && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
    public class_1657 method_18470(java.util.UUID uuid) {
        for (class_1297 entity : entities) {
            if (entity instanceof class_1657 player && player.method_5667().equals(uuid)) return player;
        }
        return null;
    }
    public class_5819 method_8409() {
        return random;
    }
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {
    }
}

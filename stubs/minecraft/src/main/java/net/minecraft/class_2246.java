package net.minecraft;

/** Stand-in for Minecraft's class_2246 (Blocks): plain state, no game logic. */
public class class_2246 {
        /** CHEST */
        public static final class_2248 field_10034 = new class_2248();
    public static final class_2248 field_10340 = new class_2248();
    /** GRASS_BLOCK */
    public static final class_2248 field_10219 = new class_2248();
    static {
        // Registered under their ids (Registries.BLOCK), each default state solid with its map colour.
        register("stone", field_10340, class_3620.field_16023);
        register("grass_block", field_10219, class_3620.field_15999);
    }
    private static void register(String path, class_2248 block, class_3620 mapColor) {
        class_7923.field_41175.entries.put(class_2960.method_60656(path), block);
        class_2680 state = block.method_9564();
        state.mapColor = mapColor;
        state.air = false;
        state.opaqueFullCube = true;
    }
}

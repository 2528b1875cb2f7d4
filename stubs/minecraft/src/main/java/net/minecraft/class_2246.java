/*
 * Only eleven blocks are registered here, each default state's properties put into a map by hand,
 * whereas Minecraft's Blocks registers every block and builds each state through its block's state
 * manager.
 */
package net.minecraft;

/** Stand-in for Minecraft's class_2246 (Blocks): plain state, no game logic. */
public class class_2246 {
        /** CHEST */
        public static final class_2248 field_10034 = new class_2281();
    public static final class_2248 field_10340 = new class_2248();
    /** GRASS_BLOCK */
    public static final class_2248 field_10219 = new class_2248();
    static {
        // Registered under their ids (Registries.BLOCK), each default state solid with its map colour.
        register("stone", field_10340, class_3620.field_16023);
        register("grass_block", field_10219, class_3620.field_15999);
    }
    static {
        // The blocks drawn by a block-entity renderer, registered too; each default state (not solid) holds
        // the properties its block has.
        entityBlock("chest", field_10034).values.putAll(java.util.Map.of(class_2741.field_12481, class_2350.field_11043, class_2741.field_12506, class_2745.field_12569));
        entityBlock("trapped_chest", new class_2531()).values.putAll(java.util.Map.of(class_2741.field_12481, class_2350.field_11043, class_2741.field_12506, class_2745.field_12569));
        entityBlock("ender_chest", new class_2336()).values.put(class_2741.field_12481, class_2350.field_11043);
        entityBlock("shulker_box", new class_2480()).values.put(class_2480.field_11496, class_2350.field_11036);
        class_2480 whiteShulkerBox = new class_2480();
        whiteShulkerBox.color = class_1767.field_7952;
        entityBlock("white_shulker_box", whiteShulkerBox).values.put(class_2480.field_11496, class_2350.field_11036);
        entityBlock("white_bed", new class_2244()).values.putAll(java.util.Map.of(class_2244.field_9967, class_2742.field_12557, class_2244.field_11177, class_2350.field_11043));
        entityBlock("oak_sign", new class_2508());
        entityBlock("oak_wall_sign", new class_2551());
        entityBlock("white_banner", new class_2215()).values.put(class_2215.field_9924, 0);
        entityBlock("white_wall_banner", new class_2546()).values.put(class_2546.field_11722, class_2350.field_11043);
    }
    private static class_2680 entityBlock(String path, class_2248 block) {
        class_7923.field_41175.entries.put(class_2960.method_60656(path), block);
        class_2680 state = block.method_9564();
        state.air = false;
        return state;
    }
    private static void register(String path, class_2248 block, class_3620 mapColor) {
        class_7923.field_41175.entries.put(class_2960.method_60656(path), block);
        class_2680 state = block.method_9564();
        state.mapColor = mapColor;
        state.air = false;
        state.opaqueFullCube = true;
    }
}

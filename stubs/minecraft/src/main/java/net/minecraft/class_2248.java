package net.minecraft;

/** Stand-in for Minecraft's class_2248 (Block): plain state, no game logic. */
public class class_2248 {
        /** The default state, made on first use. */
        public class_2680 defaultState;
        /** getDefaultState */
        public class_2680 method_9564() {
            if (defaultState == null) {
                defaultState = new class_2680();
                defaultState.block = this;
            }
            return defaultState;
        }
    /** The block each item places (absent = air). */
    public static final java.util.Map<class_1792, class_2248> BLOCK_ITEMS = new java.util.HashMap<>();
    public static class_2248 method_9503(class_1792 item) {
        return BLOCK_ITEMS.get(item);
    }
}

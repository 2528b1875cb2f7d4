package net.minecraft;

/** Stand-in for Minecraft's class_10442 (ItemModelManager): plain state, no rendering. */
public class class_10442 {
    /** update(state, stack, displayContext, world, owner, seed) */
    public void method_65598(class_10444 state, class_1799 stack, class_811 displayContext, class_1937 world, class_11566 owner, int seed) {
        state.method_65605();
        state.empty = stack == null || stack.method_7960();
        state.stack = stack;
        state.displayContext = displayContext;
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_9288 (ContainerComponent): plain state, no game logic. */
public class class_9288 {
    /** The stacks held, in slot order. */
    public final java.util.List<class_1799> stacks = new java.util.ArrayList<>();
    public void method_57492(class_2371<class_1799> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < stacks.size() ? stacks.get(i) : class_1799.field_8037);
    }
}

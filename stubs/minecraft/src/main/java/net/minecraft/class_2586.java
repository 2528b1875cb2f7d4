package net.minecraft;

/** Stand-in for Minecraft's class_2586 (BlockEntity): plain state, no game logic. */
public class class_2586 {
    public class_2338 pos = new class_2338(0, 0, 0);
    public class_2680 cachedState = new class_2680();
    public class_2338 method_11016() {
        return pos;
    }
    public class_2680 method_11010() {
        return cachedState;
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_5609 (ModelData): plain state, no game logic. */
public class class_5609 {
    private final class_5610 root = new class_5610();
    /** getRoot */
    public class_5610 method_32111() {
        return root;
    }
}

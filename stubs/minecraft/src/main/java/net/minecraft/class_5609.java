package net.minecraft;

/** Stand-in for Minecraft's class_5609 (ModelData): plain state, no game logic. */
public class class_5609 {
    private final class_5610 root = new class_5610();
    public class_5609() {
    }
    /** Model data whose root holds one box (the stand-in geometry of a block-entity model). */
    public class_5609(class_630.class_628 box) {
        root.cuboids.add(box);
    }
    /** getRoot */
    public class_5610 method_32111() {
        return root;
    }
}

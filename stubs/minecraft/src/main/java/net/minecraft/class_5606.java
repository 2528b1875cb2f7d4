package net.minecraft;

/** Stand-in for Minecraft's class_5606 (ModelPartBuilder): plain state, no game logic. */
public class class_5606 {
    /** create */
    public static class_5606 method_32108() {
        return new class_5606();
    }
    /** uv */
    public class_5606 method_32101(int u, int v) {
        return this;
    }
    /** cuboid */
    public class_5606 method_32097(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
        return this;
    }
}

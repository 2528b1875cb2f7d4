package net.minecraft;

/** Stand-in for Minecraft's class_1058 (Sprite): plain state, no game logic. */
public class class_1058 {
    public float method_4580(float u) {
        return u;
    }
    public float method_4570(float v) {
        return v;
    }
}

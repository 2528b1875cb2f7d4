package net.minecraft;

/** Stand-in for Minecraft's class_1066 (ServerResourcePackLoader): plain state, no game logic. */
public class class_1066 {
    /** How many times the server packs were cleared. */
    public int clearCount;
    public void method_55541() {
        clearCount++;
    }
}

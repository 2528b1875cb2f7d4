package net.minecraft;

/** Stand-in for Minecraft's class_1501 (LlamaEntity): plain state, no game logic. */
public class class_1501 extends class_1492 {
    public int strength = 1;
    public int method_6803() {
        return strength;
    }
}

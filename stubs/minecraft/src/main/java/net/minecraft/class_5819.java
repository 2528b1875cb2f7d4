package net.minecraft;

/** Stand-in for Minecraft's class_5819 (Random): plain state, no game logic. */
public interface class_5819 {
    float method_43057();
}

package net.minecraft;

/** Stand-in for Minecraft's class_3300 (ResourceManager): plain state, no game logic. */
public interface class_3300 {
    java.util.Optional<class_3298> method_14486(class_2960 id);
}

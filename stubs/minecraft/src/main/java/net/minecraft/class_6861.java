package net.minecraft;

/** Stand-in for Minecraft's class_6861 (LifecycledResourceManagerImpl): plain state, no game logic. */
public class class_6861 {
    /** Resources by id (the host fills it). */
    public final java.util.Map<class_2960, class_3298> resources = new java.util.HashMap<>();
    /** getResource */
    public java.util.Optional<class_3298> method_14486(class_2960 id) {
        return java.util.Optional.ofNullable(resources.get(id));
    }
}

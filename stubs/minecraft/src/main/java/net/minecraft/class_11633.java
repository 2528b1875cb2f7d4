package net.minecraft;

/** Stand-in for Minecraft's class_11633 (DebugScreenEntryList): plain state, no game logic. */
public class class_11633 {
    /** The enabled entry ids. */
    public final java.util.Set<class_2960> enabled = new java.util.HashSet<>();
    /** isCurrentlyEnabled */
    public boolean method_72772(class_2960 id) {
        return enabled.contains(id);
    }
}

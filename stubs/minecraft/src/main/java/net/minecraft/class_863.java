package net.minecraft;

/** Stand-in for Minecraft's class_863 (DebugRenderer): plain state, no game logic. */
public class class_863 {
    /** How often the renderer list was refreshed. */
    public int refreshes;
    /** refresh the renderer list from the debug entries */
    public void method_74928() {
        refreshes++;
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_863 (DebugRenderer): plain state, no rendering. */
public class class_863 {
    /** The entity hitbox renderer, while the debug entries show hitboxes; else null. */
    public class_12155 hitboxRenderer;
    public class_863() {
        method_74928();
    }
    /** refresh the renderers from the debug entries in use */
    public void method_74928() {
        boolean hitboxes = class_310.method_1551().debugEntries.method_72772(class_11631.field_61581);
        hitboxRenderer = hitboxes ? new class_12155() : null;
    }
}

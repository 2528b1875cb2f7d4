package net.minecraft;

/** Stand-in for Minecraft's class_11631 (DebugScreenEntries): plain state, no game logic. */
public class class_11631 {
    /** The entity hitboxes entry. */
    public static final class_2960 field_61581 = class_2960.method_60656("entity_hitboxes");
}

package net.minecraft;

/** Stand-in for Minecraft's class_2902 (Heightmap): plain state, no game logic. */
public class class_2902 {
    /** Heightmap.Type */
    public enum class_2903 {
        field_13202, field_13197;
    }
}

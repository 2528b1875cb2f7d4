package net.minecraft;

/** Stand-in for Minecraft's class_3281 (ResourcePackCompatibility): plain state, no game logic. */
public enum class_3281 {
    field_14224;

    /** isCompatible: only COMPATIBLE (field_14224). */
    public boolean method_14437() {
        return this == field_14224;
    }
}

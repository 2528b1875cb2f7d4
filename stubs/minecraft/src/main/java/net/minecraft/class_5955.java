package net.minecraft;

/** Stand-in for Minecraft's class_5955 (Oxidizable): plain state, no game logic. */
public interface class_5955 {
    /** Oxidizable.OxidationLevel */
    enum class_5811 {
        field_28704,
        field_28705,
        field_28706,
        field_28707
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_3264 (ResourceType): plain state, no game logic. */
public enum class_3264 {
    /** CLIENT_RESOURCES */
    field_14188;
}

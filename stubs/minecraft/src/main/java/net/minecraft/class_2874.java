package net.minecraft;

/** Stand-in for Minecraft's class_2874 (DimensionType): plain state, no game logic. */
public class class_2874 {
    public boolean hasCeiling;
    public boolean comp_643() {
        return hasCeiling;
    }
}

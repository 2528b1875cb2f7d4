package net.minecraft;

/** Stand-in for Minecraft's class_12178 (gizmo property): plain state, no game logic. */
public class class_12178 {
    /** The line's colour. */
    public int color;
}

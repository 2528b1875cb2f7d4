package net.minecraft;

/** Stand-in for Minecraft's class_11971 (SignRenderState): plain state, no game logic. */
public class class_11971 {
    /** pos */
    public class_2338 field_62673;
}

package net.minecraft;

/** Stand-in for Minecraft's class_10075 (TntEntityRenderState): plain state, no game logic. */
public class class_10075 extends class_10017 {
    /** fuse */
    public float field_53596;
}

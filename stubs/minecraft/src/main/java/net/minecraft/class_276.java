package net.minecraft;

/** Stand-in for Minecraft's class_276 (Framebuffer): its size, which the host sets to the window size. */
public class class_276 {
    /** textureWidth */
    public int field_1482 = 1920;
    /** textureHeight */
    public int field_1481 = 1080;
}

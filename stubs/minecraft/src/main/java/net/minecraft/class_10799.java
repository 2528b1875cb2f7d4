package net.minecraft;

/** Stand-in for Minecraft's class_10799 (RenderPipelines): plain state, no game logic. */
public class class_10799 {
    /** GUI (flat colour). */
    public static final com.mojang.blaze3d.pipeline.RenderPipeline field_56879 = new com.mojang.blaze3d.pipeline.RenderPipeline("gui");
    /** GUI_TEXTURED. */
    public static final com.mojang.blaze3d.pipeline.RenderPipeline field_56883 = new com.mojang.blaze3d.pipeline.RenderPipeline("gui_textured");
}

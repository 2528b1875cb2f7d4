package net.minecraft;

/** Stand-in for Minecraft's class_11244 (GuiElementRenderState): plain state, no game logic. */
public interface class_11244 {
    /** setupVertices: emits the element's vertices. */
    void method_70917(class_4588 consumer);
    com.mojang.blaze3d.pipeline.RenderPipeline comp_4055();
    class_11231 comp_4056();
    /** The scissor area, or null. */
    class_8030 comp_4069();
    /** The bounds, or null. */
    class_8030 comp_4274();
}

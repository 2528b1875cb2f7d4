/*
 * Holds one batch of axis-aligned textured quads as a GUI render state, so the GUI renderer can
 * pull vertices, pipeline, texture, scissor and bounds from it. buildVertices walks the colors
 * array and emits four corners per quad, reading four floats from vertices and four from uvs.
 */
package dev.amethyst.client.screen;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * Pending GUI geometry for {@link GuiDrawContext}.
 * Coordinates are already in screen space — no additional pose transform is applied here.
 */
record QuadRenderState(
        float[] vertices,   // [x0,y0,x1,y1, ...] per quad in screen space
        float[] uvs,        // [u0,v0,u1,v1, ...] per quad
        int[] colors,       // one ARGB color per quad
        TextureSetup setup,
        @Nullable ScreenRectangle scissorRect,
        @Nullable ScreenRectangle boundsRect) implements GuiElementRenderState {

    /**
     * The matrix is shared by all instances and never changed, so every vertex passes through
     * untransformed.
     */
    private static final Matrix3x2f identity = new Matrix3x2f();

    @Override
    public void buildVertices(VertexConsumer vc) {
        // The quad count comes from colors.length. With 2 colors, indices 0 to 7 are read, so
        // vertices and uvs need at least 4 times that many floats or an
        // ArrayIndexOutOfBoundsException follows.
        for (int i = 0; i < colors.length; i++) {
            int vi = i * 4;
            int col = colors[i];
            float x0 = vertices[vi];
            float y0 = vertices[vi + 1];
            float x1 = vertices[vi + 2];
            float y1 = vertices[vi + 3];
            // TL → BL → BR → TR
            vc.addVertexWith2DPose(identity, x0, y0).setUv(uvs[vi], uvs[vi + 1]).setColor(col);
            // Each corner takes u from its x side and v from its y side; bottom-left uses u0 with
            // v1.
            vc.addVertexWith2DPose(identity, x0, y1).setUv(uvs[vi], uvs[vi + 3]).setColor(col);
            vc.addVertexWith2DPose(identity, x1, y1).setUv(uvs[vi + 2], uvs[vi + 3]).setColor(col);
            vc.addVertexWith2DPose(identity, x1, y0).setUv(uvs[vi + 2], uvs[vi + 1]).setColor(col);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        // Every quad uses the textured GUI pipeline, whatever setup is supplied.
        return RenderPipelines.GUI_TEXTURED;
    }

    @Override
    public TextureSetup textureSetup() {
        return setup;
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        return scissorRect;
    }

    @Override
    public @Nullable ScreenRectangle bounds() {
        return boundsRect;
    }
}

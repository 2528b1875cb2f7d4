/*
 * Holds a batch of untextured, single-color rectangles for the GUI and writes them as vertices
 * when the GUI renderer asks. Quad i reads its corners from positions[4i..4i+3] and its color from
 * colors[i], drawn through the GUI pipeline with no texture and the given scissor.
 */
package dev.amethyst.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * A solid-color quad batch (a run of {@code GUI} quads sharing a scissor) queued through
 * the vanilla GUI state system.
 * {@code positions} holds 4 floats (x0,y0,x1,y1) per quad; {@code colors} is ARGB per quad.
 */
record SolidQuadRenderState(
        float[] positions,
        int[] colors,
        @Nullable ScreenRectangle scissorArea,
        @Nullable ScreenRectangle bounds) implements GuiElementRenderState {

    /**
     * One shared identity matrix; positions are already in screen space, so no pose is applied.
     */
    private static final Matrix3x2f IDENTITY_POSE = new Matrix3x2f();

    @Override
    public void buildVertices(VertexConsumer consumer) {
        // The quad count comes from colors, so positions must hold at least four floats per color.
        for (int i = 0; i < this.colors.length; i++) {
            int base = i * 4;
            int color = this.colors[i];
            float x0 = this.positions[base];
            float y0 = this.positions[base + 1];
            float x1 = this.positions[base + 2];
            float y1 = this.positions[base + 3];

            // Corners go (x0,y0), (x0,y1), (x1,y1), (x1,y0), one winding per quad, all in the same
            // color.
            consumer.addVertexWith2DPose(IDENTITY_POSE, x0, y0).setColor(color);
            consumer.addVertexWith2DPose(IDENTITY_POSE, x0, y1).setColor(color);
            consumer.addVertexWith2DPose(IDENTITY_POSE, x1, y1).setColor(color);
            consumer.addVertexWith2DPose(IDENTITY_POSE, x1, y0).setColor(color);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.noTexture();
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        return this.scissorArea;
    }
}

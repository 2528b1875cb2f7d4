/*
 * Holds a batch of textured rectangles for the GUI and writes them as vertices when the GUI
 * renderer asks. Quad i reads its corners from positions[4i..4i+3], its texture coordinates from
 * uvs[4i..4i+3] and its tint from colors[i], drawn through the textured GUI pipeline with the
 * stored texture setup and scissor.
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
 * A textured UV-quad batch (a run of {@code GUI_TEXTURED} quads sharing a sampler and
 * scissor) queued through the vanilla GUI state system. {@code positions}/{@code uvs}
 * hold 4 floats (x0,y0,x1,y1)/(u0,v0,u1,v1) per quad, {@code colors} ARGB per quad.
 */
record TexturedQuadRenderState(
        float[] positions,
        float[] uvs,
        int[] colors,
        TextureSetup textureSetup,
        @Nullable ScreenRectangle scissorArea,
        @Nullable ScreenRectangle bounds) implements GuiElementRenderState {

    /**
     * Shared identity matrix; coordinates are already in screen space.
     */
    private static final Matrix3x2f IDENTITY_POSE = new Matrix3x2f();

    @Override
    public void buildVertices(VertexConsumer consumer) {
        // The quad count comes from colors; positions and uvs must each hold at least four floats
        // per color.
        for (int i = 0; i < this.colors.length; i++) {
            int base = i * 4;
            int color = this.colors[i];
            // Each corner pairs the matching UV corner: (x0,y0) with (u0,v0), (x0,y1) with
            // (u0,v1), (x1,y1) with (u1,v1), and (x1,y0) with (u1,v0), in the same order as the
            // solid batch.
            consumer.addVertexWith2DPose(IDENTITY_POSE, this.positions[base], this.positions[base + 1])
                    .setUv(this.uvs[base], this.uvs[base + 1]).setColor(color);
            consumer.addVertexWith2DPose(IDENTITY_POSE, this.positions[base], this.positions[base + 3])
                    .setUv(this.uvs[base], this.uvs[base + 3]).setColor(color);
            consumer.addVertexWith2DPose(IDENTITY_POSE, this.positions[base + 2], this.positions[base + 3])
                    .setUv(this.uvs[base + 2], this.uvs[base + 3]).setColor(color);
            consumer.addVertexWith2DPose(IDENTITY_POSE, this.positions[base + 2], this.positions[base + 1])
                    .setUv(this.uvs[base + 2], this.uvs[base + 1]).setColor(color);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI_TEXTURED;
    }

    @Override
    public TextureSetup textureSetup() {
        return this.textureSetup;
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        return this.scissorArea;
    }
}

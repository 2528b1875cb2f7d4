/*
 * GUI render element that draws a batch of flat-coloured, axis-aligned rectangles in one
 * untextured GUI pipeline pass, clipped by an optional scissor rectangle and bounds.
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
 * vertices holds four floats per rectangle (minX, minY, maxX, maxY) and colors one packed color
 * per rectangle. The count comes from colors.length, so vertices must hold at least four times as
 * many entries.
 */
record ColoredQuadState(
        float[] vertices, int[] colors, @Nullable ScreenRectangle scissor, @Nullable ScreenRectangle clipBounds
) implements GuiElementRenderState {

    /**
     * GuiDrawContext maps coordinates through its pose before they reach this record, so vertices
     * go out with an identity pose.
     */
    private static final Matrix3x2f IDENTITY_POSE = new Matrix3x2f();

    @Override
    public void buildVertices(VertexConsumer out) {
        for (int i = 0; i < this.colors.length; i++) {
            int base = i * 4;
            int color = this.colors[i];
            float minX = this.vertices[base];
            float minY = this.vertices[base + 1];
            float maxX = this.vertices[base + 2];
            float maxY = this.vertices[base + 3];
            // Each rectangle emits its corners in the order minX/minY, minX/maxY, maxX/maxY,
            // maxX/minY, all with the same color.
            out.addVertexWith2DPose(IDENTITY_POSE, minX, minY).setColor(color);
            out.addVertexWith2DPose(IDENTITY_POSE, minX, maxY).setColor(color);
            out.addVertexWith2DPose(IDENTITY_POSE, maxX, maxY).setColor(color);
            out.addVertexWith2DPose(IDENTITY_POSE, maxX, minY).setColor(color);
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
        return this.scissor;
    }

    @Override
    public @Nullable ScreenRectangle bounds() {
        return this.clipBounds;
    }
}

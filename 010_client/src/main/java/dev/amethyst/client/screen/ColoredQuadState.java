/*
 * Render state for a batch of solid-colored, axis-aligned rectangles drawn with the untextured GUI
 * pipeline. Each quad takes four floats x0, y0, x1, y1 from positions and one packed color from
 * colors, so positions needs at least four entries per color.
 */
package dev.amethyst.client.screen;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

record ColoredQuadState(float[] positions, int[] colors, @Nullable ScreenRectangle scissor, @Nullable ScreenRectangle bounds) implements GuiElementRenderState {
	/**
	 * A new Matrix3x2f is the identity and is never changed here, so coordinates are used as
	 * given. One instance is shared by all quads.
	 */
	private static final Matrix3x2f pose = new Matrix3x2f();

	@Override
	public void buildVertices(VertexConsumer vertices) {
		// The quad count comes from colors. Two colors read positions[0..7] and emit eight
		// vertices, ordered top-left, bottom-left, bottom-right, top-right for each quad.
		for (int index = 0; index < this.colors.length; index++) {
			int offset = index * 4;
			int color = this.colors[index];
			float x0 = this.positions[offset];
			float y0 = this.positions[offset + 1];
			float x1 = this.positions[offset + 2];
			float y1 = this.positions[offset + 3];

			vertices.addVertexWith2DPose(pose, x0, y0).setColor(color);
			vertices.addVertexWith2DPose(pose, x0, y1).setColor(color);
			vertices.addVertexWith2DPose(pose, x1, y1).setColor(color);
			vertices.addVertexWith2DPose(pose, x1, y0).setColor(color);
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
		return this.bounds;
	}
}

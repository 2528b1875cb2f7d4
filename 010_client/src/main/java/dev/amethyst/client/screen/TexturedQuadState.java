/*
 * Render state for a batch of textured, tinted, axis-aligned rectangles drawn with the textured
 * GUI pipeline and the texture setup passed in. Per quad, positions holds x0, y0, x1, y1 and uvs
 * holds u0, v0, u1, v1 at the same four indices. Each entry of colors tints one quad, so both
 * float arrays need four entries per color.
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

record TexturedQuadState(
	float[] positions,
	float[] uvs,
	int[] colors,
	TextureSetup textureSetup,
	@Nullable ScreenRectangle scissor,
	@Nullable ScreenRectangle bounds
) implements GuiElementRenderState {
	/**
	 * The identity pose, shared by every quad and never changed, so positions are used as given.
	 */
	private static final Matrix3x2f pose = new Matrix3x2f();

	@Override
	public void buildVertices(VertexConsumer vertices) {
		// Each corner takes position and uv from the same indices. For example, the second vertex
		// uses positions[offset] and positions[offset+3] with uvs[offset] and uvs[offset+3], so u0
		// always pairs with x0 and v1 with y1. Mirroring a texture therefore means swapping uv
		// values, not changing this loop.
		for (int index = 0; index < this.colors.length; index++) {
			int offset = index * 4;
			int color = this.colors[index];

			vertices.addVertexWith2DPose(pose, this.positions[offset], this.positions[offset + 1])
				.setUv(this.uvs[offset], this.uvs[offset + 1])
				.setColor(color);
			vertices.addVertexWith2DPose(pose, this.positions[offset], this.positions[offset + 3])
				.setUv(this.uvs[offset], this.uvs[offset + 3])
				.setColor(color);
			vertices.addVertexWith2DPose(pose, this.positions[offset + 2], this.positions[offset + 3])
				.setUv(this.uvs[offset + 2], this.uvs[offset + 3])
				.setColor(color);
			vertices.addVertexWith2DPose(pose, this.positions[offset + 2], this.positions[offset + 1])
				.setUv(this.uvs[offset + 2], this.uvs[offset + 1])
				.setColor(color);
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
		return this.scissor;
	}

	@Override
	public @Nullable ScreenRectangle bounds() {
		return this.bounds;
	}
}

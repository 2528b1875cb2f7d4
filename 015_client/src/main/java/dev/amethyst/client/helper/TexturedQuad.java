/*
 * Holds a batch of textured, coloured quads and writes their vertices on request through
 * class_11244, reporting the fixed pipeline class_10799.field_56883 plus its own texture setup and
 * optional sprites. colors.length sets the quad count, so positions and uvs must each hold at
 * least four entries per colour.
 */
package dev.amethyst.client.helper;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

record TexturedQuad(
		float[] positions,
		float[] uvs,
		int[] colors,
		class_11231 textureSetup,
		@Nullable class_8030 scissorSprite,
		@Nullable class_8030 overlaySprite
) implements class_11244 {
	/**
	 * JOML's no-argument Matrix3x2f is the identity, so positions reach the consumer
	 * untransformed; the instance is shared and never modified here.
	 */
	private static final Matrix3x2f IDENTITY = new Matrix3x2f();

	public void method_70917(class_4588 consumer) {
		for (int index = 0; index < this.colors.length; index++) {
			// Quad i reads entries 4i to 4i+3 as a, b, c, d and emits the corners (a,b), (a,d),
			// (c,d), (c,b); for i = 1 that means entries 4 to 7.
			int vertexBase = index * 4;
			int color = this.colors[index];

			consumer.method_70815(IDENTITY, this.positions[vertexBase], this.positions[vertexBase + 1])
					.method_22913(this.uvs[vertexBase], this.uvs[vertexBase + 1])
					.method_39415(color);
			consumer.method_70815(IDENTITY, this.positions[vertexBase], this.positions[vertexBase + 3])
					.method_22913(this.uvs[vertexBase], this.uvs[vertexBase + 3])
					.method_39415(color);
			consumer.method_70815(IDENTITY, this.positions[vertexBase + 2], this.positions[vertexBase + 3])
					.method_22913(this.uvs[vertexBase + 2], this.uvs[vertexBase + 3])
					.method_39415(color);
			consumer.method_70815(IDENTITY, this.positions[vertexBase + 2], this.positions[vertexBase + 1])
					.method_22913(this.uvs[vertexBase + 2], this.uvs[vertexBase + 1])
					.method_39415(color);
		}
	}

	public RenderPipeline comp_4055() {
		return class_10799.field_56883;
	}

	public class_11231 comp_4056() {
		return this.textureSetup;
	}

	public @Nullable class_8030 comp_4069() {
		return this.scissorSprite;
	}

	public @Nullable class_8030 comp_4274() {
		return this.overlaySprite;
	}
}

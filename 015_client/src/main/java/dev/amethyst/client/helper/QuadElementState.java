/*
 * Describes a batch of flat colored rectangles for rendering. vertices holds four floats (x0, y0,
 * x1, y1) per rectangle and colors holds one packed color per rectangle, and method_70917 writes
 * four corner vertices for each. The pipeline is fixed at field_56879, and the two sprite values
 * are passed through as given.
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

record QuadElementState(float[] vertices, int[] colors, @Nullable class_8030 sprite, @Nullable class_8030 overlaySprite)
		implements class_11244 {
	/**
	 * With the identity matrix, the stored coordinates are written unchanged.
	 */
	private static final Matrix3x2f IDENTITY_MATRIX = new Matrix3x2f();

	@Override
	public void method_70917(class_4588 consumer) {
		// colors.length sets the rectangle count, so vertices needs at least four floats per
		// color. For example, two colors read vertices 0 to 7.
		for (int i = 0; i < colors.length; i++) {
			int base = i * 4;
			int color = colors[i];
			float x0 = vertices[base];
			float y0 = vertices[base + 1];
			float x1 = vertices[base + 2];
			float y1 = vertices[base + 3];
			// The corners are visited as (x0,y0), (x0,y1), (x1,y1), (x1,y0), going once around the
			// rectangle.
			consumer.method_70815(IDENTITY_MATRIX, x0, y0).method_39415(color);
			consumer.method_70815(IDENTITY_MATRIX, x0, y1).method_39415(color);
			consumer.method_70815(IDENTITY_MATRIX, x1, y1).method_39415(color);
			consumer.method_70815(IDENTITY_MATRIX, x1, y0).method_39415(color);
		}
	}

	@Override
	public RenderPipeline comp_4055() {
		return class_10799.field_56879;
	}

	@Override
	public class_11231 comp_4056() {
		return class_11231.method_70899();
	}

	@Nullable
	@Override
	public class_8030 comp_4069() {
		return sprite;
	}

	@Nullable
	@Override
	public class_8030 comp_4274() {
		return overlaySprite;
	}
}

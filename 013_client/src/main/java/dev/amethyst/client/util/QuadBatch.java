/*
 * Immutable batch of axis-aligned colored rectangles already in final coordinates, handed to the
 * renderer as one draw element with a fixed pipeline, default texture setup and optional scissor
 * and bounds. Each quad takes four floats in positions and one entry in colors.
 */
package dev.amethyst.client.util;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

record QuadBatch(
    float[] positions, int[] colors, @Nullable class_8030 scissor, @Nullable class_8030 bounds
) implements class_11244 {
    /** Identity transform shared by every batch; positions are already transformed. */
    private static final Matrix3x2f scratchMatrix = new Matrix3x2f();

    @Override
    public void method_70917(class_4588 buffer) {
        for (int q = 0; q < this.colors.length; q++) {
            // positions must hold at least four floats per color; quad 2, for example, reads
            // positions[8] through positions[11] as x0, y0, x1, y1.
            int i = q * 4;
            int color = this.colors[q];
            float x0 = this.positions[i];
            float y0 = this.positions[i + 1];
            float x1 = this.positions[i + 2];
            float y1 = this.positions[i + 3];

            // Corners go out as (x0,y0), (x0,y1), (x1,y1), (x1,y0), all with the quad's single
            // color, so each rectangle is a flat fill.
            buffer.method_70815(scratchMatrix, x0, y0).method_39415(color);
            buffer.method_70815(scratchMatrix, x0, y1).method_39415(color);
            buffer.method_70815(scratchMatrix, x1, y1).method_39415(color);
            buffer.method_70815(scratchMatrix, x1, y0).method_39415(color);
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

    @Override
    public @Nullable class_8030 comp_4069() {
        return this.scissor;
    }

    @Override
    public @Nullable class_8030 comp_4274() {
        return this.bounds;
    }
}

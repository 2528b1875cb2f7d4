/*
 * Records emitted quads as plain arrays in a list and replays them into any emitter; it renders
 * nothing.
 */
package net.fabricmc.fabric.api.renderer.v1.mesh;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_11515;
import net.minecraft.class_2350;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the one mesh implementation, a plain list of the emitted quads. */
public final class QuadList implements MutableMesh {
    /** One emitted quad, as plain data. */
    public record Quad(float[] pos, float[] uv, float[] normal, int[] color, class_2350 nominalFace,
                       class_2350 cullFace, TriState ambientOcclusion, class_11515 renderLayer) {
    }

    public final List<Quad> quads = new ArrayList<>();
    private final Emitter emitter = new Emitter();

    @Override
    public QuadEmitter emitter() {
        return emitter;
    }

    @Override
    public Mesh immutableCopy() {
        List<Quad> copy = List.copyOf(quads);
        return target -> copy.forEach(q -> emitInto(q, target));
    }

    @Override
    public void outputTo(QuadEmitter target) {
        for (Quad q : List.copyOf(quads)) emitInto(q, target);
    }

    /**
     * Only positions, UVs, normals, colours, faces, ambient occlusion and layer are replayed; the
     * stub's quads carry no other data.
     */
    private static void emitInto(Quad q, QuadEmitter target) {
        for (int i = 0; i < 4; i++) {
            target.pos(i, q.pos[i * 3], q.pos[i * 3 + 1], q.pos[i * 3 + 2]);
            target.uv(i, q.uv[i * 2], q.uv[i * 2 + 1]);
            target.normal(i, q.normal[i * 3], q.normal[i * 3 + 1], q.normal[i * 3 + 2]);
            target.color(i, q.color[i]);
        }
        target.nominalFace(q.nominalFace).cullFace(q.cullFace).ambientOcclusion(q.ambientOcclusion)
                .renderLayer(q.renderLayer).emit();
    }

    private final class Emitter implements QuadEmitter {
        private float[] pos = new float[12];
        private float[] uv = new float[8];
        private float[] normal = new float[12];
        private int[] color = {-1, -1, -1, -1};
        private class_2350 nominalFace;
        private class_2350 cullFace;
        private TriState ambientOcclusion = TriState.DEFAULT;
        private class_11515 renderLayer;

        @Override
        public QuadEmitter pos(int i, float x, float y, float z) {
            pos[i * 3] = x;
            pos[i * 3 + 1] = y;
            pos[i * 3 + 2] = z;
            return this;
        }

        @Override
        public QuadEmitter uv(int i, float u, float v) {
            uv[i * 2] = u;
            uv[i * 2 + 1] = v;
            return this;
        }

        @Override
        public QuadEmitter normal(int i, float x, float y, float z) {
            normal[i * 3] = x;
            normal[i * 3 + 1] = y;
            normal[i * 3 + 2] = z;
            return this;
        }

        @Override
        public QuadEmitter color(int i, int c) {
            color[i] = c;
            return this;
        }

        @Override
        public QuadEmitter nominalFace(class_2350 face) {
            nominalFace = face;
            return this;
        }

        @Override
        public QuadEmitter cullFace(class_2350 face) {
            cullFace = face;
            return this;
        }

        @Override
        public QuadEmitter ambientOcclusion(TriState ao) {
            ambientOcclusion = ao;
            return this;
        }

        @Override
        public QuadEmitter renderLayer(class_11515 layer) {
            renderLayer = layer;
            return this;
        }

        @Override
        public QuadEmitter emit() {
            quads.add(new Quad(pos, uv, normal, color, nominalFace, cullFace, ambientOcclusion, renderLayer));
            pos = new float[12];
            uv = new float[8];
            normal = new float[12];
            color = new int[]{-1, -1, -1, -1};
            nominalFace = null;
            cullFace = null;
            ambientOcclusion = TriState.DEFAULT;
            renderLayer = null;
            return this;
        }
    }
}

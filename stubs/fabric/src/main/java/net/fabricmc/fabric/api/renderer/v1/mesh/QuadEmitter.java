package net.fabricmc.fabric.api.renderer.v1.mesh;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_11515;
import net.minecraft.class_2350;

/** Stand-in for Fabric API's QuadEmitter: sets the four vertices and flags of one quad, then emit() adds it. */
public interface QuadEmitter {
    QuadEmitter pos(int vertexIndex, float x, float y, float z);

    QuadEmitter uv(int vertexIndex, float u, float v);

    QuadEmitter normal(int vertexIndex, float x, float y, float z);

    QuadEmitter color(int vertexIndex, int color);

    QuadEmitter nominalFace(class_2350 face);

    QuadEmitter cullFace(class_2350 face);

    QuadEmitter ambientOcclusion(TriState ao);

    QuadEmitter renderLayer(class_11515 layer);

    QuadEmitter emit();
}

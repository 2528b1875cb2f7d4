package net.fabricmc.fabric.api.renderer.v1.mesh;

/** Stand-in for Fabric API's MutableMesh: a mesh that quads are emitted into. */
public interface MutableMesh extends Mesh {
    QuadEmitter emitter();

    Mesh immutableCopy();
}

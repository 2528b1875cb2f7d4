package net.fabricmc.fabric.api.renderer.v1.mesh;

/** Stand-in for Fabric API's Mesh: a fixed list of quads. */
public interface Mesh {
    /** Emits every quad of this mesh into {@code emitter}, in order. */
    void outputTo(QuadEmitter emitter);
}

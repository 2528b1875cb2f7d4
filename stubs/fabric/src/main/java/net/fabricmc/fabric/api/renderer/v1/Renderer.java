/*
 * Hands out new, empty QuadList meshes; nothing is rendered.
 */
package net.fabricmc.fabric.api.renderer.v1;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadList;

/** Stand-in for Fabric API's Renderer: makes meshes. */
public final class Renderer {
    private static final Renderer INSTANCE = new Renderer();

    private Renderer() {
    }

    public static Renderer get() {
        return INSTANCE;
    }

    public MutableMesh mutableMesh() {
        return new QuadList();
    }
}

package com.mojang.blaze3d.pipeline;

/** Stand-in for the game's render pipeline: a name only. */
public class RenderPipeline {
    public final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

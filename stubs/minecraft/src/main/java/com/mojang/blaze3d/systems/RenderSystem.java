package com.mojang.blaze3d.systems;

/** Stand-in for blaze3d's RenderSystem: only the frame-wait and event-poll entry points the mixins name. */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void limitDisplayFPS(int fps) {
    }

    public static void pollEvents() {
    }
}

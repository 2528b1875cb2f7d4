package com.mojang.blaze3d.systems;

/** Stand-in for blaze3d's RenderSystem: the frame wait, with a plain counter, and the event poll. */
public final class RenderSystem {
    /** How many frames the game's own limiter held back. */
    public static int framesLimited;

    private RenderSystem() {
    }

    /** limitDisplayFPS: waits out the rest of the frame's time (the stand-in counts it instead). */
    public static void limitDisplayFPS(int fps) {
        framesLimited++;
    }

    /** pollEvents */
    public static void pollEvents() {
    }
}

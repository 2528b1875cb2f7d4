package com.mojang.blaze3d.systems;

/** Stand-in for blaze3d's RenderSystem: the frame wait and the event poll, with plain counters. */
public final class RenderSystem {
    /** How many frames the game's own limiter held back, and how many times the window events were polled. */
    public static int framesLimited;
    public static int polls;

    private RenderSystem() {
    }

    /** limitDisplayFPS: waits out the rest of the frame's time (the stand-in counts it instead). */
    public static void limitDisplayFPS(int fps) {
        framesLimited++;
    }

    /** pollEvents */
    public static void pollEvents() {
        polls++;
    }
}

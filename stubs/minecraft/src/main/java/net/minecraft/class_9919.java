package net.minecraft;

/** Stand-in for Minecraft's class_9919 (InactivityFpsLimiter): plain state, no game logic. */
public class class_9919 {
    /** update: the framerate limit, the max FPS option while the window is in use. */
    public int method_61937() {
        return class_310.method_1551().field_1690.method_42524().method_41753();
    }
}

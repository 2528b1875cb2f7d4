package net.minecraft;

/** Stand-in for Minecraft's class_2394 (ParticleEffect): plain state, no game logic. */
public interface class_2394 {
    class_2396<?> method_10295();
}

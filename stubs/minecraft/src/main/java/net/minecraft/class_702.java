package net.minecraft;

/** Stand-in for Minecraft's class_702 (ParticleManager): plain state, no game logic. */
public class class_702 {
    /** addParticle(parameters, x, y, z, velocityX, velocityY, velocityZ) */
    public class_703 method_3056(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        return new class_703();
    }
}

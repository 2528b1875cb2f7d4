package net.minecraft;

/** Stand-in for Minecraft's class_758 (BackgroundRenderer): plain state, no game logic. */
public class class_758 {
    /** applyFog(buffer, offset, color, environmentalStart, environmentalEnd, renderStart, renderEnd, skyEnd, cloudEnd) */
    private void method_71110(java.nio.ByteBuffer buffer, int offset, org.joml.Vector4f color, float environmentalStart,
            float environmentalEnd, float renderStart, float renderEnd, float skyEnd, float cloudEnd) {
    }
}

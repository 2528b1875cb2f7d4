package net.minecraft;

/** Stand-in for Minecraft's class_758 (BackgroundRenderer, the fog): plain state, no rendering. */
public class class_758 {
    /** The fog uniform last written: colour (4 floats), environmental start and end, render start and end, sky end, cloud end. */
    public final java.nio.ByteBuffer fogBuffer = java.nio.ByteBuffer.allocate(40);
    /**
     * The frame's fog for a view distance in blocks: the render-distance fog starts a tenth of the distance (4 to 64
     * blocks) before its end; clear air has the same environmental fog.
     */
    public void applyFog(float viewDistance) {
        float start = viewDistance - Math.max(4.0F, Math.min(64.0F, viewDistance / 10.0F));
        method_71110(fogBuffer, 0, new org.joml.Vector4f(), start, viewDistance, start, viewDistance, viewDistance, viewDistance * 2);
    }
    /** applyFog(buffer, offset, color, environmentalStart, environmentalEnd, renderStart, renderEnd, skyEnd, cloudEnd) */
    private void method_71110(java.nio.ByteBuffer buffer, int offset, org.joml.Vector4f color, float environmentalStart,
            float environmentalEnd, float renderStart, float renderEnd, float skyEnd, float cloudEnd) {
        color.get(offset, buffer);
        buffer.putFloat(offset + 16, environmentalStart).putFloat(offset + 20, environmentalEnd).putFloat(offset + 24, renderStart)
                .putFloat(offset + 28, renderEnd).putFloat(offset + 32, skyEnd).putFloat(offset + 36, cloudEnd);
    }
}

/*
 * Projects world positions onto a screen of a given size with a simple perspective camera.
 * configure must be called first: it copies the current camera's position, builds forward, right
 * and up vectors from its yaw and pitch, and stores tan(fov/2) and the screen size. project and
 * distanceTo then work only from that snapshot.
 */
package dev.amethyst.client.map;

import dev.amethyst.client.helper.ClientHooks;

public final class WorldProjector {
    /**
     * Field of view in degrees, shared by all instances. A change takes effect at the next
     * configure call.
     */
    public static volatile float fov = 70f;

    private double camX, camY, camZ;
    /**
     * The right vector has no Y component, so camera roll is ignored.
     */
    private double rightX, rightZ; // right vector (horizontal plane)
    private double upX, upY, upZ; // up vector
    private double fwdX, fwdY, fwdZ; // forward vector
    private double tanHalfFov;
    private int width, height;

    public WorldProjector() {
    }

    public WorldProjector configure(int width, int height) {
        var camera = ClientHooks.getCamera();
        var pos = camera.method_71156();
        this.camX = pos.field_1352;
        this.camY = pos.field_1351;
        this.camZ = pos.field_1350;

        double yaw = Math.toRadians(camera.method_19330());
        double pitch = Math.toRadians(camera.method_19329());

        // forward (direction the camera is facing)
        this.fwdX = -Math.sin(yaw) * Math.cos(pitch);
        this.fwdY = -Math.sin(pitch);
        this.fwdZ = Math.cos(yaw) * Math.cos(pitch);

        // right = cross(forward, worldUp)
        this.rightX = -Math.cos(yaw);
        // Example: yaw 0 and pitch 0 give forward (0, 0, 1) and right (-1, 0).
        this.rightZ = -Math.sin(yaw);

        // up = cross(right, forward)
        this.upX = 0.0 * this.fwdZ - this.rightZ * this.fwdY;
        // For the same yaw 0 and pitch 0, up works out to (0, 1, 0).
        this.upY = this.rightZ * this.fwdX - this.rightX * this.fwdZ;
        this.upZ = this.rightX * this.fwdY - 0.0 * this.fwdX;

        // With fov 70 this is tan 35° ≈ 0.700, the view half-height at depth 1.
        this.tanHalfFov = Math.tan(Math.toRadians(fov) / 2.0);
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Projects a world position to screen coordinates and depth.
     * 
     * @return {screenX, screenY, depth} or null if behind or too close to the camera.
     */
    public double[] project(double worldX, double worldY, double worldZ) {
        double dx = worldX - camX;
        double dy = worldY - camY;
        double dz = worldZ - camZ;

        double viewZ = dx * fwdX + dy * fwdY + dz * fwdZ;
        // Points behind the camera or closer than 0.05 along forward return null. This keeps the
        // later divisions away from near-zero or negative depth.
        if (viewZ < 0.05) {
            return null;
        }

        double viewX = dx * rightX + dz * rightZ;
        double viewY = dx * upX + dy * upY + dz * upZ;

        double aspect = (double) width / (double) height;
        double ndcX = viewX / (viewZ * tanHalfFov * aspect);
        double ndcY = viewY / (viewZ * tanHalfFov);

        // NDC values of -1 and 1 land on the screen edges. For example, width 800 with ndcX 0.5
        // gives x = 600. Y is negated because screen y grows downward. Points outside the view are
        // not rejected and just get off-screen coordinates.
        double screenX = width / 2.0 + ndcX * width / 2.0;
        double screenY = height / 2.0 - ndcY * height / 2.0;

        // The third element is the depth along the forward axis, not the straight-line distance.
        return new double[] { screenX, screenY, viewZ };
    }

    /**
     * Straight-line distance from the camera position captured by the last configure call.
     */
    public double distanceTo(double worldX, double worldY, double worldZ) {
        double dx = worldX - camX;
        double dy = worldY - camY;
        double dz = worldZ - camZ;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}

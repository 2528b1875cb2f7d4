/*
 * Projects world points onto a screen of a given pixel size, using a perspective model built from
 * the camera's position, yaw and pitch and the shared fov. updateCamera must run before project or
 * distanceTo. It caches the camera position, the basis vectors, the tangent of half the fov and
 * the screen size in fields that both methods read.
 */
package dev.amethyst.client.map;

import dev.amethyst.client.core.ScreenManager;
import net.minecraft.class_243;
import net.minecraft.class_4184;

/**
 * Projects world points to screen coordinates, using the current camera and FOV.
 */
public final class ScreenProjector {
    /** Field of view in degrees used for the projection. */
    public static volatile float fov = 70f;

    private double camX, camY, camZ;
    private double rightX, rightZ;
    private double upX, upY, upZ;
    private double forwardX, forwardY, forwardZ;
    private double tanHalfFov;
    private int width, height;

    public ScreenProjector updateCamera(int width, int height) {
        class_4184 camera = ScreenManager.getCamera();
        class_243 position = camera.method_19326();
        camX = position.field_1352;
        camY = position.field_1351;
        camZ = position.field_1350;

        double yaw = Math.toRadians(camera.method_19330());
        double pitch = Math.toRadians(camera.method_19329());
        // mojang convention: yaw 0 = south (+Z)
        forwardX = -Math.sin(yaw) * Math.cos(pitch);
        // Positive pitch tilts the forward vector downward, toward negative Y.
        forwardY = -Math.sin(pitch);
        forwardZ = Math.cos(yaw) * Math.cos(pitch);

        // Right stays horizontal: at yaw 0, forward is +Z and right is -X.
        rightX = -Math.cos(yaw);
        rightZ = -Math.sin(yaw);

        // up = right x forward
        double rightY = 0.0;
        // With rightY zero, at yaw 0 and pitch 0 this gives up = (0, 1, 0).
        upX = rightY * forwardZ - rightZ * forwardY;
        upY = rightZ * forwardX - rightX * forwardZ;
        upZ = rightX * forwardY - rightY * forwardX;

        tanHalfFov = Math.tan(Math.toRadians(fov) / 2.0);
        this.width = width;
        this.height = height;
        return this;
    }

    /** Returns {scrnX, scrnY, depth}, or null when the point lies behind the camera. */
    public double[] project(double worldX, double worldY, double worldZ) {
        double dx = worldX - camX;
        double dy = worldY - camY;
        double dz = worldZ - camZ;

        double depth = dx * forwardX + dy * forwardY + dz * forwardZ;
        // Points closer than 0.05 along the view axis are rejected, so the divisions below never
        // use a near-zero or negative depth.
        if (depth < 0.05) {
            return null;
        }

        double right = dx * rightX + dz * rightZ;
        double up = dx * upX + dy * upY + dz * upZ;

        double aspect = (double) width / height;
        double ndcX = right / (depth * tanHalfFov * aspect);
        double ndcY = up / (depth * tanHalfFov);

        // NDC maps to pixels with Y flipped: a width of 200 and ndcX 0.5 give x = 150.
        return new double[] {
            width / 2.0 + ndcX * width / 2.0,
            height / 2.0 - ndcY * height / 2.0,
            depth
        };
    }

    /**
     * Straight-line distance, unlike project's depth, which measures only along the view axis.
     */
    public double distanceTo(double worldX, double worldY, double worldZ) {
        double dx = worldX - camX;
        double dy = worldY - camY;
        double dz = worldZ - camZ;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}

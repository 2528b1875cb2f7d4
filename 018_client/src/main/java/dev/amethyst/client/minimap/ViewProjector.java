/*
 * Builds a camera basis once per frame in setViewport from the camera's position, yaw and pitch.
 * project then maps world points to screen pixels by taking dot products of their offset from the
 * camera with that basis and applying a perspective divide. Both project and distanceTo read the
 * state saved by the latest setViewport.
 */
package dev.amethyst.client.minimap;

import dev.amethyst.client.core.ChatMessenger;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

/**
 * Projects world positions into screen pixels using the game camera.
 */
public final class ViewProjector {
    /** Vertical field of view in degrees. */
    public static volatile float fieldOfView = 70.0F;

    private double cameraX;
    private double cameraY;
    private double cameraZ;

    /**
     * Horizontal screen axis; it has no Y component, so project ignores relativeY for it.
     */
    private double lateralX;

    private double lateralZ;

    /**
     * The up axis of the view, computed as lateral cross depth with the lateral Y taken as 0.
     */
    private double axisX;

    private double axisY;

    private double axisZ;

    private double depthX;

    private double depthY;

    private double depthZ;
    private double tanHalfFov;
    private int viewWidth;
    private int viewHeight;

    /** Caches the camera basis for one frame. Must be called before project(). */
    public ViewProjector setViewport(int screenWidth, int screenHeight) {
        Camera camera = ChatMessenger.getCamera();
        Vec3 position = camera.position();
        this.cameraX = position.x;
        this.cameraY = position.y;
        this.cameraZ = position.z;

        double yaw = Math.toRadians(camera.yRot());
        double pitch = Math.toRadians(camera.xRot());

        // Camera basis (yaw 0 looks toward +Z, as in vanilla).
        this.depthX = -Math.sin(yaw) * Math.cos(pitch);
        // Positive pitch tilts depth downward, so looking down gives a negative Y.
        this.depthY = -Math.sin(pitch);
        this.depthZ = Math.cos(yaw) * Math.cos(pitch);

        this.lateralX = -Math.cos(yaw);
        this.lateralZ = -Math.sin(yaw);
        // At yaw 0 and pitch 0 this yields depth (0,0,1), lateral (-1,0,0) and axis (0,1,0).
        this.axisX = 0.0D * this.depthZ - this.lateralZ * this.depthY;
        this.axisY = this.lateralZ * this.depthX - this.lateralX * this.depthZ;
        this.axisZ = this.lateralX * this.depthY - 0.0D * this.depthX;

        // fieldOfView is read only here, so a change applies from the next setViewport; 70 degrees
        // gives about 0.700.
        this.tanHalfFov = Math.tan(Math.toRadians(fieldOfView) / 2.0D);
        this.viewWidth = screenWidth;
        this.viewHeight = screenHeight;
        return this;
    }

    /**
     * Projects a world position onto the screen.
     *
     * @return [screenX, screenY, depth] or null when the point is behind the camera.
     */
    public double[] project(double worldX, double worldY, double worldZ) {
        double relativeX = worldX - this.cameraX;
        double relativeY = worldY - this.cameraY;
        double relativeZ = worldZ - this.cameraZ;

        double depth = relativeX * this.depthX + relativeY * this.depthY + relativeZ * this.depthZ;
        // Points closer than 0.05 along the view direction are rejected, which also keeps the
        // divide below away from zero; points off the sides still return coordinates outside the
        // view.
        if (depth < 0.05D) {
            return null; // Behind the camera
        }

        double lateral = relativeX * this.lateralX + relativeZ * this.lateralZ;
        double vertical = relativeX * this.axisX + relativeY * this.axisY + relativeZ * this.axisZ;

        double aspect = (double) this.viewWidth / this.viewHeight;
        double ndcX = lateral / (depth * this.tanHalfFov * aspect);
        // A point whose vertical offset equals depth × tanHalfFov reaches ndcY 1, the top edge.
        double ndcY = vertical / (depth * this.tanHalfFov);

        double screenX = this.viewWidth / 2.0D + ndcX * this.viewWidth / 2.0D;
        // Screen Y grows downward, so positive vertical offsets are subtracted.
        double screenY = this.viewHeight / 2.0D - ndcY * this.viewHeight / 2.0D;
        return new double[]{screenX, screenY, depth};
    }

    public double distanceTo(double worldX, double worldY, double worldZ) {
        double dx = worldX - this.cameraX;
        double dy = worldY - this.cameraY;
        double dz = worldZ - this.cameraZ;
        // Straight-line distance from the camera, unlike the depth returned by project.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}

/*
 * Builds a camera basis from the camera's yaw and pitch in setViewport, then maps world points
 * onto a pixel grid of the captured size with a perspective divide. setViewport must run before
 * project or distanceTo, and again whenever the camera or viewport changes, because both read only
 * the stored fields.
 */
package dev.amethyst.client.render;

import dev.amethyst.client.core.CameraSource;
import net.minecraft.class_243;
import net.minecraft.class_4184;

/**
 * Projects world positions to screen coordinates from the current camera
 * without starting a vanilla rendering pass.
 */
public final class CameraProjector {
	/**
	 * Vertical field of view in degrees, read only when setViewport runs. It is volatile so writes
	 * from another thread are seen.
	 */
	public static volatile float fov = 70f;

	private double cameraX;
	private double cameraY;
	private double cameraZ;
	private double rightX;
	private double rightZ;
	private double upX;
	private double upY;
	private double upZ;
	private double forwardX;
	private double forwardY;
	private double forwardZ;
	private double tanHalfFov;
	private int width;
	private int height;

	/** Captures the current camera and the viewport size. */
	public CameraProjector setViewport(int width, int height) {
		class_4184 camera = CameraSource.camera();
		class_243 position = camera.method_19326();
		cameraX = position.field_1352;
		cameraY = position.field_1351;
		cameraZ = position.field_1350;
		double yaw = Math.toRadians(camera.method_19330());
		double pitch = Math.toRadians(camera.method_19329());
		// Yaw 0 and pitch 0 give a forward vector of (0, 0, 1). A positive pitch makes forwardY
		// negative, so the view tilts down.
		forwardX = -Math.sin(yaw) * Math.cos(pitch);
		forwardY = -Math.sin(pitch);
		forwardZ = Math.cos(yaw) * Math.cos(pitch);
		// The right vector stays horizontal, and at yaw 0 it is (-1, 0, 0).
		rightX = -Math.cos(yaw);
		rightZ = -Math.sin(yaw);
		// Up is right crossed with forward, taking rightY as 0. At yaw 0 and pitch 0 it comes to
		// (0, 1, 0).
		upX = 0 * forwardZ - rightZ * forwardY;
		upY = rightZ * forwardX - rightX * forwardZ;
		upZ = rightX * forwardY - 0 * forwardX;
		tanHalfFov = Math.tan(Math.toRadians(fov) / 2.0);
		this.width = width;
		this.height = height;
		return this;
	}

	/** Returns {@code {screenX, screenY, depth}}, or {@code null} behind the camera. */
	public double[] project(double x, double y, double z) {
		double dx = x - cameraX;
		double dy = y - cameraY;
		double dz = z - cameraZ;
		double depth = dx * forwardX + dy * forwardY + dz * forwardZ;
		// Rejects points behind the camera or within 0.05 of its plane, which also keeps the
		// divides below away from zero.
		if (depth < 0.05) return null;
		double dxRight = dx * rightX + dz * rightZ;
		double upAmount = dx * upX + dy * upY + dz * upZ;
		double aspect = (double) width / height;
		// Only the horizontal span is scaled by the aspect ratio, so fov sets the vertical extent.
		double normalizedX = dxRight / (depth * tanHalfFov * aspect);
		double normalizedY = upAmount / (depth * tanHalfFov);
		// Normalized values run from -1 to 1 across the view, so with width 200, normalizedX 0.5
		// gives screenX 150. Y is flipped because screen rows grow downward.
		return new double[]{width / 2.0 + normalizedX * width / 2.0,
				height / 2.0 - normalizedY * height / 2.0, depth};
	}

	/** Euclidean distance from the captured camera position. */
	public double distanceTo(double x, double y, double z) {
		double dx = x - cameraX;
		double dy = y - cameraY;
		double dz = z - cameraZ;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}

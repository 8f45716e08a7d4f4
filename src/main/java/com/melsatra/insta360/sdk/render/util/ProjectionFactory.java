/*
 * Builds Rajawali cameras: perspective ones from a field of view and clip planes, and orthographic
 * ones sized to a viewport.
 */
package com.melsatra.insta360.sdk.render.util;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.cameras.OrthographicCamera;

public class ProjectionFactory {

	public static Camera createProjection(double fov, double near, double far, double zOffset) {
		Camera proj = new Camera();
		proj.setFieldOfView(fov);
		proj.setNearPlane(near);
		proj.setFarPlane(far);
		proj.setZ(zOffset);
		return proj;
	}
	
	/**
	 * only {@code createSizedProjection} give a concrete {@code ViewPort} size
	 */
	public static Camera createDefaultProjection() {
		return createProjection(105, 10, 10000, 0);
	}

	/**
	 * Takes far before near, the reverse order of createProjection.
	 */
	public static Camera createSizedProjection(float far, float near, int width, int height) {
		OrthographicCamera proj = new OrthographicCamera();
		proj.setFarPlane(far);
		proj.setNearPlane(near);
		proj.setProjectionMatrix(width, height);
		proj.setZoom(1);
		return proj;
	}

	public static Camera createHighPrecisionProjection() {
        int width = 4;
        int height = 2;
		// Uses near 0.0001 and far 10000 with a 4 by 2 viewport, an aspect of 2:1.
		return createSizedProjection(1e4f, 1f / 1e4f, width, height);
	}
}

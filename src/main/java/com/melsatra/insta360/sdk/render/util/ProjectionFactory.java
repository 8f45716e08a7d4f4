package com.melsatra.insta360.sdk.render.util;

import org.rajawali3d.g.a;
import org.rajawali3d.g.d;

public class ProjectionFactory {

	public static a createProjection(double fov, double near, double far, double zOffset) {
		a proj = new a();
		proj.i(fov);
		proj.g(near);
		proj.h(far);
		proj.c(zOffset);
		return proj;
	}
	
	/**
	 * only {@code createSizedProjection} give a concrete {@code ViewPort} size
	 */
	public static a createDefaultProjection() {
		// Arguments are fov 105, near 10, far 10000 and zOffset 0.
		return createProjection(105, 10, 10000, 0);
	}

	/**
	 * The parameter order is far, then near.
	 */
	public static a createSizedProjection(float far, float near, int width, int height) {
		d proj = new d();
		proj.h(far);
		proj.g(near);
		proj.a(width, height);
		proj.j(1);
		return proj;
	}

	/**
	 * A near/far ratio of 1e-4 to 1e4 with a 4:2 viewport, giving a 2:1 aspect.
	 */
	public static a createHighPrecisionProjection() {
        int width = 4;
        int height = 2;
		return createSizedProjection(1e4f, 1f / 1e4f, width, height);
	}
}

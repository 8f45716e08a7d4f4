package com.melsatra.insta360.sdk.render.util;

import org.rajawali3d.math.Quaternion;

public class EulerConverter {

	/**
	 * Returns {yaw, pitch, roll} in radians. With a unit quaternion, test is half the sine of pitch.
	 */
	public static double[] toEulerAngles(Quaternion q) {
		double[] angles = new double[3]; //yaw pitch roll
		double test = q.x * q.y + q.z * q.w;
		// Near plus or minus 90 degrees of pitch, yaw and roll are not separable. Roll is set to 0
		// and all rotation goes into yaw.
		if (test > 0.499) { // singularity at north pole
			angles[0] = 2 * Math.atan2(q.x, q.w);
			angles[1] = Math.PI / 2;
			angles[2] = 0;
		} else if (test < -0.499) { // singularity at south pole
			angles[0] = -2 * Math.atan2(q.x, q.w);
			angles[1] = -Math.PI / 2;
			angles[2] = 0;
		} else {
			double sqx = q.x * q.x;
			double sqy = q.y * q.y;
			double sqz = q.z * q.z;
			angles[0] = Math.atan2(2 * q.y * q.w - 2 * q.x * q.z, 1 - 2 * sqy - 2 * sqz);
			angles[1] = Math.asin(2 * test);
			angles[2] = Math.atan2(2 * q.x * q.w - 2 * q.y * q.z, 1 - 2 * sqx - 2 * sqz);
		}
		return angles;
	}

	/**
	 * Angles are in radians and the result is a unit quaternion with the same component layout as
	 * toEulerAngles.
	 */
	public static Quaternion fromEulerAngles(double yaw, double pitch, double roll) {
	    // Basically we create 3 Quaternions, one for pitch, one for yaw, one for roll
	    // and multiply those together.
	    // the calculation below does the same, just shorter

	    double p = pitch * 0.5;
	    double y = yaw * 0.5;
	    double r = roll * 0.5;

	    double sinp = Math.sin(p);
	    double siny = Math.sin(y);
	    double sinr = Math.sin(r);
	    double cosp = Math.cos(p);
	    double cosy = Math.cos(y);
	    double cosr = Math.cos(r);

	    Quaternion q = new Quaternion();
	    q.x = siny * cosp * cosr - cosy * sinp * sinr;
	    q.y = cosr * sinp * cosy + sinr * cosp * siny;
	    q.z = cosy * cosp * sinr - siny * sinp * cosr;
	    q.w = cosr * cosp * cosy + sinr * sinp * siny;

	    return  q;
	}
}

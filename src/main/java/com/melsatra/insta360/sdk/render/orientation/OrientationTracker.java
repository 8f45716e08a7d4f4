/*
 * Turns Rajawali scene objects to match the device pose from a HeadTracker, corrected for the
 * current screen rotation, and turns the activity's screen when the device is tilted far enough.
 * All instances share one HeadTracker through static fields: instanceCount decides when it is
 * dropped, and trackingCount decides when its tracking stops. An OrientationEventListener feeds
 * onDeviceOrientationChanged, which keeps currentOrientation inside the mask set by
 * applyScreenOrientation. onEvent then calls renderFrame, which reads the pose, corrects it and
 * writes it to each object, blending over the first updates after enabling.
 */
package com.melsatra.insta360.sdk.render.orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.OrientationEventListener;

import com.melsatra.insta360.arutils.utils.Logger;
import com.google.vrtoolkit.cardboard.sensors.HeadTracker;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class OrientationTracker extends BaseSceneController {
	private static HeadTracker headTracker = null;
	private static int instanceCount = 0;
	/**
	 * Counts instances that are tracking now; the shared tracker's tracking stops only when this
	 * falls back to 0.
	 */
	private static int trackingCount = 0;

	private Activity activity;
	private boolean tracking = false;
	private float slerpFactor = 0.1f;
	private int smoothFrames = 0;

	/**
	 * android 屏幕旋转角度的宏 detail see {@link android.content.pm.ActivityInfo}
	 */
	private int currentOrientation = 0;
	/**
	 * These equal the ActivityInfo constants of the same names, so they can be passed straight to
	 * setRequestedOrientation.
	 */
	private static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
	private static final int SCREEN_ORIENTATION_PORTRAIT = 1;
	private static final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;

	/**
	 * If bit i is set, rotation i*90 degrees is allowed, e.g. bit 3 allows 270; the constructor
	 * overwrites this starting value.
	 */
	private int mAllowedOrientations = (1 << 1) | (1 << 2);
	private OrientationEventListener mOrientationListener;

	/**
	 * Receives the 16-float head view matrix from HeadTracker, which is then turned into the
	 * quaternion held in mOrientationMatrix.
	 */
	private float[] headViewQuat = new float[16];
	private Matrix4 mHeadQuaternion = new Matrix4();
	private Quaternion mOrientationMatrix = new Quaternion();

	public OrientationTracker(Activity activity) {
		super();

		this.activity = activity;
		// Sets the allowed rotations from the activity's requested orientation before the listener
		// starts delivering readings.
		applyScreenOrientation(this.activity.getRequestedOrientation());

		if (headTracker == null) {
			headTracker = new HeadTracker(activity.getApplicationContext());
		}
		// only events with bit 2 set trigger a frame update
		flags = 2;

        mOrientationListener = new OrientationEventListener(activity) {
			@Override
			public void onOrientationChanged(int orientation) {
                onDeviceOrientationChanged(orientation);
			}
		};
        mOrientationListener.enable();

		instanceCount++;
	}

	@Override
	public void release() {
		super.release();

        stopTracking();
        instanceCount--;
        // The last instance to be released stops and drops the shared tracker, so the next
        // constructor creates a new one.
        if (instanceCount == 0) {
            try {
				if (headTracker != null) {
					headTracker.stopTracking();
					headTracker = null;
				}
			} catch (Throwable ignored) {
			}
        }

		mOrientationMatrix = null;
		mHeadQuaternion = null;
		headViewQuat = null;

		activity = null;

		mOrientationListener.disable();
		mOrientationListener = null;
	}

	public void applyScreenOrientation(int orientation) {
		switch (orientation) {
			case SCREEN_ORIENTATION_LANDSCAPE:
				// Landscape takes the 270 slot, matching onDeviceOrientationChanged, which
				// requests LANDSCAPE at 270 and REVERSE_LANDSCAPE at 90.
				mAllowedOrientations = 1 << 3;
				break;
			case SCREEN_ORIENTATION_PORTRAIT:
				mAllowedOrientations = 1 << 0;
				break;
			case SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				mAllowedOrientations = 1 << 1;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			case ActivityInfo.SCREEN_ORIENTATION_USER:
			case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
			case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
			case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
				mAllowedOrientations = (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				mAllowedOrientations = (1 << 1) | (1 << 3);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
				mAllowedOrientations = (1 << 0) | (1 << 2);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				mAllowedOrientations = 1 << 2;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
			case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
				mAllowedOrientations = 1 << 0;
				break;
			default:
				// sensor
				mAllowedOrientations = (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3);
				break;
		}
		updateCurrentOrientation();
	}

	private void updateCurrentOrientation() {
		// The scan order sets the fallback: if the current rotation is no longer allowed, the
		// first allowed one in the order 0, 270, 180, 90 is taken. For example, SENSOR_LANDSCAPE
		// gives [270, 90], so a current 0 becomes 270.
		int[] OFFSETS = new int[]{0, 270, 180, 90};
		List<Integer> possible = new ArrayList<>();
		for (int offset : OFFSETS) {
			if (isOrientationAllowed(offset)) {
				possible.add(offset);
			}
		}
		if (!possible.isEmpty()) {
			if (!possible.contains(currentOrientation)) {
				currentOrientation = possible.get(0);
			}
		}
	}

	private boolean isOrientationAllowed(int offset) {
		// Dividing by 90 gives the bit index, so 270 checks bit 3.
		return (mAllowedOrientations & (1 << (offset / 90))) != 0;
	}

	/**
	 * detail see {@link OrientationEventListener#onOrientationChanged(int)}
	 *
	 * @param orientation [0, 359] or -1, -1 is discarded
	 */
	private void onDeviceOrientationChanged(int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}

		// 过滤更新
		int diff = Math.abs(orientation - currentOrientation);
		// Takes the shorter way round the circle, so a current 0 and a reading of 350 give 10, not
		// 350.
		if (diff > 180) {
			diff = 360 - diff;
		}
		// Readings within 60 degrees of the current rotation are ignored, so a tilt near a
		// 45-degree boundary does not flip the screen back and forth.
		if (diff <= 60) {
			return;
		}

		// Rounds to the nearest multiple of 90 and wraps 360 to 0: 70 becomes 90, and 350 becomes
		// 0.
		orientation = ((orientation + 45) / 90 * 90) % 360;
		// A rotation outside the allowed mask is dropped, leaving currentOrientation and the
		// activity unchanged.
		if (orientation != currentOrientation && isOrientationAllowed(orientation)) {
			currentOrientation = orientation;
			switch (currentOrientation) {
				case 0:
					Log.i("xym", "mCurrentOrientation:" + currentOrientation);
					activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 90:
					Log.i("xym", "mCurrentOrientation:" + currentOrientation);
					activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case 180:
					Log.i("xym", "mCurrentOrientation:" + currentOrientation);
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case 270:
					Log.i("xym", "mCurrentOrientation:" + currentOrientation);
					activity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
		}
	}

	private void updateHeadRotation() {
		headTracker.getLastHeadView(headViewQuat, 0);
		mHeadQuaternion.setAll(headViewQuat);
		mOrientationMatrix.fromMatrix(mHeadQuaternion);

		// Rotates the pose about Z to match the screen rotation: -90 at 0, -180 at 90, -270 at
		// 180. At 270 the x, y and z parts are negated instead, which for a unit quaternion gives
		// its inverse.
		switch (currentOrientation) {
			case 90:
				Matrix4 rotation = mOrientationMatrix.toRotationMatrix();
				rotation.rotate(Vector3.Axis.Z, -180);
				mOrientationMatrix.fromMatrix(rotation);
				break;
			case 180:
				rotation = mOrientationMatrix.toRotationMatrix();
				rotation.rotate(Vector3.Axis.Z, -270);
				mOrientationMatrix.fromMatrix(rotation);
				break;
			case 270:
				mOrientationMatrix.x *= -1;
				mOrientationMatrix.y *= -1;
				mOrientationMatrix.z *= -1;
				break;
			case 0:
				rotation = mOrientationMatrix.toRotationMatrix();
				rotation.rotate(Vector3.Axis.Z, -90);
				mOrientationMatrix.fromMatrix(rotation);
				break;
			default:
				break;
		}
	}

	@Override
	public void onEvent(int event, Object... args) {
		// Only event types that share a bit with flags (2) update the frame, so types 2 and 3
		// render and types 1 and 4 do not.
		if (isEnabled() && getSceneObjects() != null && hasFlag(event)) {
			renderFrame();
		}
	}

	private void renderFrame() {
		updateHeadRotation();

		ATransformable3D[] objs = getSceneObjects();
		if (objs != null) {
			for (ATransformable3D obj : objs) {
				if (obj == null) {
					continue;
				}
				// Each blended step moves 0.1 of the way toward the target, and the counter drops
				// once per object updated. So with two objects the 60 blended updates last about
				// 30 frames; after that the pose is set directly.
				if (0 < smoothFrames--) {
					obj.setOrientation(new Quaternion().slerp(obj.getOrientation(), mOrientationMatrix, slerpFactor));
				} else {
					obj.setOrientation(mOrientationMatrix);
				}
			}
		}
	}

	private void resetSmoothing() {
		smoothFrames = 60;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Acts only on a real change: enabling restarts the 60-update blend and starts tracking,
		// and disabling stops tracking.
		if (enabled && !this.enabled) {
			resetSmoothing();
			startTracking();
		} else if (this.enabled && !enabled) {
			stopTracking();
		}
		super.setEnabled(enabled);
	}

	private void startTracking() {
		// The tracking flag keeps an instance from being counted twice in trackingCount.
		if (!tracking && headTracker != null) {
			tracking = true;
			Logger.info("track", "start");
			headTracker.startTracking();
			trackingCount++;
		}
	}

	private void stopTracking() {
		if (tracking && headTracker != null) {
			tracking = false;
			Logger.info("track", "stop");
			trackingCount--;
			if (headTracker != null && trackingCount == 0) {
				headTracker.stopTracking();
			}
		}
	}
}

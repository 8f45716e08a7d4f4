package com.melsatra.insta360.sdk.render.orientation;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Quaternion;

/**
 * Turns its scene objects by touch: a horizontal drag turns them about the vertical axis and,
 * when allowed, a vertical drag tilts them (within straight up and straight down), by as many
 * degrees as the camera's field of view spans over the distance dragged. Every gesture also goes
 * on to the listener set, so the host can react to taps.
 */
public class GestureController extends BaseSceneController {
    private final GestureDetector detector;
    private final int screenWidth;
    private GestureDetector.OnGestureListener gestureListener;
    private Camera camera;
    private boolean horizontalEnabled = true;
    private boolean verticalEnabled = true;
    private double yaw;
    private double pitch;

    public GestureController(Context context, Camera camera) {
        super();
        this.camera = camera;
        screenWidth = Math.max(1, context.getResources().getDisplayMetrics().widthPixels);
        // Touch events come with type 1.
        flags = 1;
        detector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onDown(e);
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onShowPress(e);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return gestureListener != null && gestureListener.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                turn(distanceX, distanceY);
                if (gestureListener != null) {
                    gestureListener.onScroll(e1, e2, distanceX, distanceY);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onLongPress(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return gestureListener != null && gestureListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        gestureListener = listener;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setHorizontalEnabled(boolean enabled) {
        horizontalEnabled = enabled;
    }

    public void setVerticalEnabled(boolean enabled) {
        verticalEnabled = enabled;
    }

    @Override
    public void onEvent(int type, Object... args) {
        if (isEnabled() && hasFlag(type) && args != null && args.length > 0 && args[0] instanceof MotionEvent) {
            detector.onTouchEvent((MotionEvent) args[0]);
        }
    }

    private void turn(float distanceX, float distanceY) {
        double fov = camera != null ? camera.getFieldOfView() : 90;
        double degreesPerPixel = fov / screenWidth;
        if (horizontalEnabled) {
            yaw = (yaw + distanceX * degreesPerPixel) % 360;
        }
        if (verticalEnabled) {
            pitch = Math.max(-90, Math.min(90, pitch + distanceY * degreesPerPixel));
        }
        ATransformable3D[] objects = getSceneObjects();
        if (objects != null) {
            for (ATransformable3D object : objects) {
                if (object != null) {
                    object.setOrientation(new Quaternion().fromEuler(yaw, pitch, 0));
                }
            }
        }
    }
}

/*
 * Tracks which menu plane the viewer is looking at. updateFocus builds the view orientation from
 * the camera model, and findClosest picks the plane at the smallest angle from it. That plane is
 * advanced through its focus state while a previously focused plane is blurred. Calling
 * updateFocus each frame is what drives the planes' timed selection.
 */
package com.melsatra.insta360.sdk.render.renderer.menu;

import com.melsatra.insta360.sdk.render.renderer.model.PanoModel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.vector.Vector3;

public class MenuOverlay {

    private List<MenuPlane> planes;
    private Vector3 direction;
    private Vector3 scratch;
    private MenuPlane focused;
    /**
     * Exclusive upper bound on the Vector3.angle value for a plane to count as focused.
     */
    private double maxDistance = 12;

    public MenuOverlay() {
        direction = new Vector3();
        scratch = new Vector3();
        // Copy-on-write storage lets the iteration in dispose proceed even if the list changes
        // meanwhile.
        planes = Collections.synchronizedList(new CopyOnWriteArrayList<MenuPlane>());
    }

    /**
     * Nulls the list and both vectors, so no other method may be called afterwards.
     */
    public void dispose() {
        direction = null;
        scratch = null;
        for (MenuPlane item : planes) {
            item.clearListeners();
        }
        planes.clear();
        planes = null;
    }

    public void updateFocus(PanoModel camera) {
        org.rajawali3d.math.Quaternion position = new org.rajawali3d.math.Quaternion();
        // Child 0's orientation is multiplied by the model's own, so the model must have at least
        // one child.
        position.setAll(camera.getChild(0).getOrientation());
        position.multiply(camera.getOrientation());
        MenuPlane focusObject = findClosest(position);
        if (focusObject != null) {
            focusObject.update();
        }
        // Blurs only when focus moved to another plane or to none, so a steady gaze keeps calling
        // update on the same plane.
        if (focused != null && (focusObject == null || !focused.equals(focusObject))) {
            focused.blur();
        }
        focused = focusObject;
    }

    // Returns the plane nearest to the view direction, or null if none is within maxDistance.
    public MenuPlane findClosest(org.rajawali3d.math.Quaternion orientation) {
        double closest = maxDistance;
        MenuPlane result = null;
        for (int i = 0; i < planes.size(); i++) {
            double distance = distanceTo(planes.get(i), orientation);
            // Strict comparison keeps the earlier plane on ties and rejects a plane exactly at
            // maxDistance.
            if (distance < closest) {
                closest = distance;
                result = planes.get(i);
            }
        }
        return result;
    }

    public double distanceTo(Object3D item, org.rajawali3d.math.Quaternion orientation) {
        // Cloning keeps the caller's quaternion unchanged through the conjugate and fromMatrix
        // steps below.
        orientation = orientation.clone();
        orientation.conjugate();
        orientation.fromMatrix(orientation.toRotationMatrix().rotate(
                Vector3.Axis.Z, 90));
        direction.setAll(0, 0, 1);
        // direction and scratch are fields reused by every call, so each call overwrites the
        // previous values.
        direction.rotateBy(orientation);
        scratch.setAll(orientation.toRotationMatrix().getTranslation());
        scratch.subtract(item.getPosition());
        scratch.normalize();
        return scratch.angle(direction);
    }
}

package com.melsatra.insta360.sdk.render.renderer.model;

import org.rajawali3d.math.Quaternion;

/**
 * Follows the orientation of one panorama model: update() takes the orientation the model was
 * rendered with, once per render pass.
 */
public class OrientationTracker {
    private final PanoModel model;
    private final Quaternion orientation = new Quaternion();

    public OrientationTracker(PanoModel model) {
        this.model = model;
    }

    public void update() {
        orientation.setAll(model.getOrientation());
    }
}

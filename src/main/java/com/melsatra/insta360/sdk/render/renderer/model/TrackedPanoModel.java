package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.sdk.render.renderer.model.OrientationTracker;

import org.rajawali3d.materials.Material;

/**
 * Lets the orientation tracker update after every render pass of the model.
 */
public abstract class TrackedPanoModel extends PanoModel {
    private OrientationTracker tracker2 = new OrientationTracker(this);

    public TrackedPanoModel() {
        super();
    }

    @Override
    public void a(org.rajawali3d.g.a vpMatrix, org.rajawali3d.math.a projMatrix, org.rajawali3d.math.a vMatrix,
            org.rajawali3d.math.a mMatrix, org.rajawali3d.math.a cameraPosition, Material material) {
        // The model is rendered with the current state first, so the tracker's change shows in the
        // next frame.
        super.a(vpMatrix, projMatrix, vMatrix, mMatrix, cameraPosition, material);
        tracker2.update();
    }
}

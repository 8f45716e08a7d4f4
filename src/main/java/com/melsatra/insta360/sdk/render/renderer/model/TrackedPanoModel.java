/*
 * Extends the panorama model with an OrientationTracker built over this model, whose update runs
 * after every render pass.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import org.rajawali3d.materials.Material;

public abstract class TrackedPanoModel extends PanoModel {
    private OrientationTracker tracker2 = new OrientationTracker(this);

    public TrackedPanoModel() {
        super();
    }

    @Override
    public void render(org.rajawali3d.cameras.Camera vpMatrix, org.rajawali3d.math.Matrix4 projMatrix, org.rajawali3d.math.Matrix4 vMatrix,
            org.rajawali3d.math.Matrix4 mMatrix, org.rajawali3d.math.Matrix4 cameraPosition, Material material) {
        super.render(vpMatrix, projMatrix, vMatrix, mMatrix, cameraPosition, material);
        // Runs after the model and its children have been drawn, so anything the update changes
        // takes effect on the next frame.
        tracker2.update();
    }
}

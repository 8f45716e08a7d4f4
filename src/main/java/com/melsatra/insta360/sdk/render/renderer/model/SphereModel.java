/*
 * Builds a single inward-facing sphere as the panorama surface, along with one image material and
 * one video material.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.DataSource;

import org.rajawali3d.Object3D;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.materials.Material;

public class SphereModel extends TrackedPanoModel {
    public SphereModel() {}

    @Override
    public void createObjects(DataSource dataSource) {
        childObjects = new Object3D[1];
        // Radius 800, split into 100 width segments and 50 height segments.
        childObjects[0] = new Sphere(800.0F, 100, 50);
        // A negative X scale flips the sphere horizontally; together with double-sided rendering
        // this makes the inside faces draw with the image not reversed.
        childObjects[0].setScaleX(-1.0);
        childObjects[0].setDoubleSided(true);
        // Named "sphere", so getChildByName("sphere") finds it under the innermost layer.
        addNamedChild("sphere", childObjects[0]);
    }

    @Override
    public void createMaterials(DataSource dataSource) {
        // Both arrays have one entry to match the single object, as updateTexture requires.
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        Material imageMaterial = new Material();
        imageMaterial.setColorInfluence(0.0F);
        imageMaterials[0] = imageMaterial;
        Material videoMaterial = new Material();
        videoMaterial.setColorInfluence(0.0F);
        videoMaterials[0] = videoMaterial;

    }
}

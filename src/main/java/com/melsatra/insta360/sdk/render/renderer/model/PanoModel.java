/*
 * Base for panorama scenes: a chain of nested empty nodes with the real geometry attached under
 * the innermost one. The overridden child methods all act on that innermost node, so subclasses
 * and callers never see the intermediate layers. initModel asks the subclass to build childObjects
 * plus parallel image and video material arrays, while updateTexture binds a texture to whichever
 * array fits it and assigns those materials to the objects by index.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import android.util.Log;

import com.melsatra.insta360.arutils.source.DataSource;
import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.sdk.render.util.ProjectionFactory;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.StreamingTexture;

public abstract class PanoModel extends Object3D {
    protected Material[] imageMaterials = null;
    protected Material[] videoMaterials = null;

    /**
     * Filled by createObjects, and updateTexture indexes both material arrays with these
     * positions.
     */
    protected Object3D[] childObjects = null;
    protected ATexture texture = null;

    protected boolean initialized = false;

    /**
     * The number of nested layers; with 3 the tree is this → child0 → child1 → child2.
     */
    private int modelCount = 3;
    protected Camera tracker = null;
    /**
     * Holds the layers outermost first, so the last entry is the node every add, lookup and remove
     * uses.
     */
    protected List<Object3D> childList = new ArrayList<>();

    public PanoModel() {
        //  use child objects to make a node tree
        Object3D parent = this;
        for (int i = 0; i < modelCount; i++) {
            Object3D child = new Object3D();
            if (parent.equals(this)) {
                // super is used because the overridden addChild() would route to the last child, which
                // does not exist yet at the first step.
                super.addChild(child);
            } else {
                parent.addChild(child);
            }

            childList.add(child);

            parent = child;
        }

        // Each model gets its own camera from ProjectionFactory's default projection, returned by
        // getTracker.
        tracker = ProjectionFactory.createDefaultProjection();
    }

    public Camera getTracker() {
        return tracker;
    }



    public boolean isInitialized() {
        return initialized;
    }

    public Object3D getChild(int idx) {
        return childList.get(idx);
    }

    public void addNamedChild(String name, Object3D child) {
        // Attaches to the innermost layer, then applies the given name.
        childList.get(childList.size() - 1).addChild(child);
        child.setName(name);
    }

    @Override
    public void addChild(Object3D child) {
        childList.get(childList.size() - 1).addChild(child);
        // Clears the child's name, so only children added through addNamedChild can be found with
        // getChildByName.
        child.setName("");
    }

    @Override
    public Object3D getChildByName(String name) {
        return childList.get(childList.size() - 1).getChildByName(name);
    }

    @Override
    public boolean removeChild(Object3D item) {
        return childList.get(childList.size() - 1).removeChild(item);
    }


    public void initModel(DataSource dataSource) {
        // Runs both factory steps once; later calls do nothing until initialized is cleared.
        if (!initialized) {
            createObjects(dataSource);
            createMaterials(dataSource);

            initialized = true;
        }
    }

    public void updateModel(DataSource dataSource) {
        // Builds objects only. If this runs first, initModel is skipped afterwards and both
        // material arrays stay null.
        if (!initialized) {

            Log.i("cccc", "updateModel initModel");

            createObjects(dataSource);

            Log.i("cccc", "updateModel initModele");

            initialized = true;
        }
    }

    public boolean isReady() {
        // Always false here, and reset is a no-op too.
        return false;
    }

    public void updateTexture(ATexture texture) {
        Logger.info("xym", "updateTexture:" + texture.getTextureName());
        // StreamingTexture instances go to the video materials and every other texture goes to the
        // image materials. Each material's texture list is cleared first, so it ends up holding
        // only this texture.
        if (texture instanceof StreamingTexture) {
            for (Material material : videoMaterials) {
                try {
                    material.getTextureList().clear();
                    material.addTexture(texture);
                } catch (ATexture.TextureException e) {
                    e.printStackTrace();
                }
            }

            // Needs childObjects and the chosen material array to be built already, and the array
            // must have at least childObjects.length entries.
            for (int i = 0; i < childObjects.length; i++) {
                Logger.info("xym", "setMaterial mVideoMaterials");
                childObjects[i].setMaterial(videoMaterials[i]);
            }
        } else {
            for (Material material : imageMaterials) {
                try {
                    material.getTextureList().clear();
                    material.addTexture(texture);
                } catch (ATexture.TextureException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < childObjects.length; i++) {
                Logger.info("xym", "setMaterial mImageMaterials");
                childObjects[i].setMaterial(imageMaterials[i]);
            }
        }

        // Stored only after every material has been rebound.
        this.texture = texture;
    }

    public void reset() {
    }

    public abstract void createObjects(DataSource dataSource);

    public abstract void createMaterials(DataSource dataSource);
}

package com.melsatra.insta360.sdk.render.renderer.model;

import android.util.Log;

import com.melsatra.insta360.arutils.source.DataSource;
import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.sdk.render.util.ProjectionFactory;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.b_2;
import org.rajawali3d.g.a;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.j;

/**
 * A panorama root with a fixed chain of three nested children; added objects go into the deepest
 * one.
 */
public abstract class PanoModel extends b_2 {
    protected Material[] imageMaterials = null;
    protected Material[] videoMaterials = null;

    protected b_2[] childObjects = null;
    protected ATexture texture = null;

    protected boolean initialized = false;

    private int modelCount = 3;
    protected a tracker = null;
    protected List<b_2> childList = new ArrayList<>();

    public PanoModel() {
        //  use child objects to make a node tree
        b_2 parent = this;
        // Each new child is nested under the previous one, so childList runs from outermost to
        // innermost.
        for (int i = 0; i < modelCount; i++) {
            b_2 child = new b_2();
            if (parent.equals(this)) {
                // super is used because the overridden a() would route to the last child, which
                // does not exist yet at the first step.
                super.a(child);
            } else {
                parent.a(child);
            }

            childList.add(child);

            parent = child;
        }

        tracker = ProjectionFactory.createDefaultProjection();
    }

    public a getTracker() {
        return tracker;
    }



    public boolean isInitialized() {
        return initialized;
    }

    public b_2 getChild(int idx) {
        return childList.get(idx);
    }

    public void addNamedChild(String name, b_2 child) {
        childList.get(childList.size() - 1).a(child);
        child.b(name);
    }

    /**
     * Adds, looks up and removes children on the innermost node, not on this one.
     */
    @Override
    public void a(b_2 child) {
        childList.get(childList.size() - 1).a(child);
        child.b("");
    }

    @Override
    public b_2 a(String name) {
        return childList.get(childList.size() - 1).a(name);
    }

    @Override
    public boolean b(b_2 item) {
        return childList.get(childList.size() - 1).b(item);
    }


    /**
     * Runs at most once; updateModel likewise builds only the objects and never the materials.
     */
    public void initModel(DataSource dataSource) {
        if (!initialized) {
            createObjects(dataSource);
            createMaterials(dataSource);

            initialized = true;
        }
    }

    public void updateModel(DataSource dataSource) {
        if (!initialized) {

            Log.i("cccc", "updateModel initModel");

            createObjects(dataSource);

            Log.i("cccc", "updateModel initModele");

            initialized = true;
        }
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Video textures bind videoMaterials and anything else binds imageMaterials; both arrays have
     * to be the same length as childObjects and already created by createMaterials.
     */
    public void updateTexture(ATexture texture) {
        Logger.info("xym", "updateTexture:" + texture.i());
        if (texture instanceof j) {
            for (Material material : videoMaterials) {
                try {
                    // Existing textures are removed before binding, so each material holds only
                    // the new texture.
                    material.i();
                    material.a(texture);
                } catch (ATexture.b e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < childObjects.length; i++) {
                Logger.info("xym", "setMaterial mVideoMaterials");
                childObjects[i].a(videoMaterials[i]);
            }
        } else {
            for (Material material : imageMaterials) {
                try {
                    material.i();
                    material.a(texture);
                } catch (ATexture.b e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < childObjects.length; i++) {
                Logger.info("xym", "setMaterial mImageMaterials");
                childObjects[i].a(imageMaterials[i]);
            }
        }

        this.texture = texture;
    }

    public void reset() {
    }

    public abstract void createObjects(DataSource dataSource);

    public abstract void createMaterials(DataSource dataSource);
}

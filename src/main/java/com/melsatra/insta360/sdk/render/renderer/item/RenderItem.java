package com.melsatra.insta360.sdk.render.renderer.item;

import android.opengl.GLES20;

import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.sdk.R;

import java.util.HashMap;
import java.util.Map;

import org.rajawali3d.i.b;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.c.c_2;
import org.rajawali3d.materials.c.e;
import org.rajawali3d.materials.textures.ATexture;

/**
 * A screen-space quad that renders into its own target, sized and placed as a rectangle inside a
 * viewport.
 */
public class RenderItem extends org.rajawali3d.h.a {
    private Material material;
    protected b renderTarget;
    protected Map<String, b> textures = new HashMap<>();
    protected String name;
    protected double x;
    protected double y;
    protected double width;
    protected double height;
    protected double viewportWidth;
    protected double viewportHeight;

    public RenderItem(String name, double x, double y, double width, double height, double viewportWidth, double viewportHeight) {
        this(name, x, y, width, height, viewportWidth, viewportHeight, false);
    }
    /**
     * Order matters: the viewport math needs the sizes set, and applyTexture needs both the
     * material and the render target to exist.
     */
    public RenderItem(String name, double x, double y, double width, double height, double viewportWidth, double viewportHeight, boolean isVrRender) {
        super();

        Logger.info("xym","x :" + x + " y:"+ y + " width:"+ width +  " height:" + height + " viewportwidth:" + viewportWidth + "viewPortHeight:" + viewportHeight);
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;

        b(name);
        computeViewport();
        initMaterial(isVrRender);
        initRenderTarget();
        a(material);
        applyTexture(material, renderTarget);
    }

    // Scale and offset the quad relative to the viewport size
    private void computeViewport() {
        e(this.width / this.viewportWidth);
        f(this.height / this.viewportHeight);
        a((this.x + this.width / 2 - this.viewportWidth / 2) / this.viewportWidth);
        b(-(this.y + this.height / 2 - this.viewportHeight / 2) / this.viewportHeight);
    }

    private void initMaterial(boolean isVrRender) {
        if (isVrRender) {
            e vs = new e(R.raw.vr_vertex_shader);
            c_2 fs = new c_2(R.raw.vr1_fragment_shader);
            vs.a(false);
            fs.a(false);

            material = new Material(vs, fs);
            material.a(0.0F);
            c(true);
        } else {
            material = new Material();
            material.a(0.0F);
        }
    }

    /**
     * The target flag is set only when the item fills the whole viewport exactly.
     */
    private void initRenderTarget() {
        renderTarget = new b(name + "_RenderTarget", (int) width, (int) height);
        if (viewportWidth == width && viewportHeight == height) {
            renderTarget.a(true);
        } else {
            renderTarget.a(false);
        }
    }

    @Override
    public void e() {
    }

    public void applyTexture(Material material, b renderTarget) {
        try {
            material.a(renderTarget.g());
        } catch (ATexture.b e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the current scale factors, so the width and height grow in step with the viewport, and
     * the target is resized to match.
     */
    public void setViewportSize(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        this.width = viewportWidth * o();
        this.height = viewportHeight * p();
        renderTarget.b((int) this.width);
        renderTarget.a((int) this.height);
    }

    public void applyViewport() {
        GLES20.glViewport(0, 0, (int) width, (int) height);
    }

    public b getRenderTarget() {
        return renderTarget;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}

/*
 * Draws one screen-space quad scaled and moved into a sub-rectangle of the viewport, and backs it
 * with a RenderTarget of the same pixel size. The target's texture is placed on the quad's
 * material, so whatever is rendered into the target appears inside that rectangle. The constructor
 * must set up in a fixed order: position from the rectangle, then material, then target, then the
 * texture binding. setViewportSize later rescales the target from the quad's stored scale.
 */
package com.melsatra.insta360.sdk.render.renderer.item;

import android.opengl.GLES20;

import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.sdk.R;

import java.util.HashMap;
import java.util.Map;

import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.materials.textures.ATexture;

public class RenderItem extends org.rajawali3d.primitives.ScreenQuad {
    private Material material;
    protected RenderTarget renderTarget;
    protected Map<String, RenderTarget> textures = new HashMap<>();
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
    public RenderItem(String name, double x, double y, double width, double height, double viewportWidth, double viewportHeight, boolean isVrRender) {
        super();

        // No check is made on viewportWidth or viewportHeight; computeViewport divides by both.
        Logger.info("xym","x :" + x + " y:"+ y + " width:"+ width +  " height:" + height + " viewportwidth:" + viewportWidth + "viewPortHeight:" + viewportHeight);
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;

        setName(name);
        computeViewport();
        initMaterial(isVrRender);
        initRenderTarget();
        setMaterial(material);
        // Must come after both initMaterial and initRenderTarget, because it dereferences the
        // material and the target.
        applyTexture(material, renderTarget);
    }

    // Scale and offset the quad relative to the viewport size
    private void computeViewport() {
        // Example: item 960x540 at (0,0) in a 1920x1080 viewport gives scale 0.5/0.5, X =
        // (0+480-960)/1920 = -0.25 and Y = -(0+270-540)/1080 = 0.25, so the quad fills the
        // top-left quarter.
        setScaleX(this.width / this.viewportWidth);
        setScaleY(this.height / this.viewportHeight);
        setX((this.x + this.width / 2 - this.viewportWidth / 2) / this.viewportWidth);
        // Y is negated because pixel rows grow downwards while scene Y grows upwards.
        setY(-(this.y + this.height / 2 - this.viewportHeight / 2) / this.viewportHeight);
    }

    private void initMaterial(boolean isVrRender) {
        if (isVrRender) {
            // The VR path takes prebuilt shaders from raw resources, and setNeedsBuild(false)
            // keeps the material from generating its own shader code.
            VertexShader vs = new VertexShader(R.raw.vr_vertex_shader);
            FragmentShader fs = new FragmentShader(R.raw.vr1_fragment_shader);
            vs.setNeedsBuild(false);
            fs.setNeedsBuild(false);

            material = new Material(vs, fs);
            // Colour influence 0 leaves only the texture contributing colour.
            material.setColorInfluence(0.0F);
            setTransparent(true);
        } else {
            material = new Material();
            material.setColorInfluence(0.0F);
        }
    }

    private void initRenderTarget() {
        renderTarget = new RenderTarget(name + "_RenderTarget", (int) width, (int) height);
        // Fullscreen is set only when the item exactly matches the viewport size; any fractional
        // mismatch counts as not fullscreen.
        if (viewportWidth == width && viewportHeight == height) {
            renderTarget.setFullscreen(true);
        } else {
            renderTarget.setFullscreen(false);
        }
    }

    /**
     * Left empty, so destroying this item frees neither its material nor its render target.
     */
    @Override
    public void destroy() {
    }

    public void applyTexture(Material material, RenderTarget renderTarget) {
        try {
            material.addTexture(renderTarget.getTexture());
        } catch (ATexture.TextureException e) {
            e.printStackTrace();
        }
    }

    public void setViewportSize(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        // Keeps the proportion from computeViewport: a scale of 0.5 with a new 1280x720 viewport
        // gives a 640x360 target. x and y are not updated.
        this.width = viewportWidth * getScaleX();
        this.height = viewportHeight * getScaleY();
        renderTarget.setWidth((int) this.width);
        renderTarget.setHeight((int) this.height);
    }

    public void applyViewport() {
        // Always anchored at pixel (0,0), matching the target's own size rather than the item's
        // position on screen.
        GLES20.glViewport(0, 0, (int) width, (int) height);
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}

/*
 * Lets the user adjust a vignette by dragging its control points over the image, keeping a
 * FilterVignetteRepresentation and a PlayerHost controller in step. A single-finger down asks the
 * controller for a control point under the finger; if there is none, the event goes to ImageShow's
 * own touch handling. While a point is held, moves are passed to the controller together with the
 * current image-to-screen matrix. updateVignette and onDraw both copy the representation's center
 * and radii into the controller through the inverse of getImageToScreenMatrix(false).
 * updateVignette also commits through the editor, so setEditor must run before a representation is
 * set or the view is resized.
 */
package com.android.gallery3d.filtershow.imageshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.gallery3d.filtershow.editors.EditorVignette;
import com.android.gallery3d.filtershow.filters.FilterVignetteRepresentation;

public class ImageVignette extends ImageShow {
    private EditorVignette editor;
    /**
     * Gets its center and radii overwritten from the representation in updateVignette and onDraw,
     * so its screen-space state never outlives one mapping pass.
     */
    PlayerHost controller;
    private FilterVignetteRepresentation representation;
    // -1 while no control point is being dragged
    private int activePointer = -1;
    
    public ImageVignette(Context context) {
        super(context);
        controller = new PlayerHost(context);
    }

    public ImageVignette(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new PlayerHost(context);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        int action = event.getActionMasked();
        // With no point held, only a one-finger down can start an edit; multi-touch downs and
        // every other action fall through to ImageShow.
        if (activePointer == -1) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (event.getPointerCount() == 1) {
                    activePointer = controller.findPointer(event.getX(), event.getY());
                }
                if (activePointer == -1) {
                    return super.onTouchEvent(event);
                }
            } else {
                return super.onTouchEvent(event);
            }
        } else {
            // An up clears the selection so the next down searches for a control point again.
            switch (action) {
            case MotionEvent.ACTION_UP:
                activePointer = -1;
                break;
            }
        }

        float x = event.getX();
        float y = event.getY();
        
        // Refreshed on every event so the controller maps touches with the current pan and zoom.
        controller.setMatrix(getImageToScreenMatrix(true));
        
        // Move and up go through setRepresentation, which already calls updateVignette, so the
        // extra call runs only for the other actions.
        boolean skipUpdate = true;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            controller.onDown(x, y, representation);
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            controller.onMove(activePointer, x, y, representation);
            setRepresentation(representation);
            skipUpdate = false;
            break;
        }
        
        if (skipUpdate) {
            updateVignette();
        }

        invalidate();
        return ret;
    }
    
    public void setRepresentation(FilterVignetteRepresentation representation) {
        this.representation = representation;
        updateVignette();
    }
    
    /**
     * Returns early until a representation exists; otherwise it maps the stored center and radii
     * into the controller and commits.
     */
    public void updateVignette() {
        if (representation == null) {
            return;
        }
        Matrix originalToScreen = getImageToScreenMatrix(false);
        Matrix screenToOriginal = new Matrix();
        originalToScreen.invert(screenToOriginal);
        
        float[] center = new float[2];
        center[0] = representation.getCenterX();
        center[1] = representation.getCenterY();
        
        // No center set yet: place the vignette in the middle of the image
        if (Float.isNaN(center[0])) {
            // With 1000x600 bounds this gives center (500, 300) and radius min(500, 300) * 0.8 =
            // 240 for both axes.
            center[0] = ImageBounds.getBounds().width() / 2;
            center[1] = ImageBounds.getBounds().height() / 2;
            float radius = Math.min(center[0], center[1]) * 0.8f;
            representation.setCenter(center[0], center[1]);
            representation.setRadius(radius, radius);
            screenToOriginal.mapPoints(center);
            // The controller is only seeded once the view has been laid out and has a width.
            if (getWidth() != 0) {
                controller.setCenter(center[0], center[1]);
                controller.setRadius(center[0] * 0.8f, center[1] * 0.8f);
            }
        } else {
            screenToOriginal.mapPoints(center);
            controller.setCenter(center[0], center[1]);
            controller.setRadius(screenToOriginal.mapRadius(representation.getRadiusX()),
                    screenToOriginal.mapRadius(representation.getRadiusY()));
        }
        // Has no null guard, so the editor has to be set before this is reached.
        editor.commitRepresentation();
        
    }
    
    public void setEditor(EditorVignette editor) {
        this.editor = editor;
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Screen positions depend on the view size, so the controller is remapped after a resize.
        super.onSizeChanged(w, h, oldw, oldh);
        updateVignette();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (representation == null) {
            return;
        }
        
        // Remapped on every frame so the drawn points match the matrix even after pan or zoom.
        Matrix originalToScreen = getImageToScreenMatrix(false);
        Matrix screenToOriginal = new Matrix();
        originalToScreen.invert(screenToOriginal);
        
        float[] center = new float[2];
        center[0] = representation.getCenterX();
        center[1] = representation.getCenterY();
        
        screenToOriginal.mapPoints(center);
        controller.setCenter(center[0], center[1]);
        controller.setRadius(screenToOriginal.mapRadius(representation.getRadiusX()),
                          screenToOriginal.mapRadius(representation.getRadiusY()));
        
        controller.draw(canvas);
    }
}

package com.dradaria.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dradaria.photoview.listener.OnViewTapListener;

/**
 * An image view that the user can zoom with two fingers, move with one and reset with a double
 * tap. Drags, flings and pinches come from {@link GestureHandler}; a single tap goes to the
 * {@link OnViewTapListener}, a long press to the view's OnLongClickListener.
 */
public class PhotoView extends ImageView implements GestureHandler.GestureListener {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private GestureHandler gestureHandler;
    private GestureDetector tapDetector;
    private OnViewTapListener viewTapListener;
    private ScaleType fitScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureHandler = GestureHandler.create(context, this);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > MIN_SCALE) {
                    suppMatrix.reset();
                } else {
                    suppMatrix.postScale(2.0f, 2.0f, e.getX(), e.getY());
                    keepInBounds();
                }
                applyMatrix();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        resetZoom();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        resetZoom();
        super.setImageResource(resId);
    }

    private void resetZoom() {
        if (fitScaleType != null) {
            suppMatrix.reset();
            setScaleType(fitScaleType);
            fitScaleType = null;
        }
    }

    /**
     * The drawable's bounds on screen as it is drawn now, or null while there is no drawable.
     */
    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(displayRect);
        return displayRect;
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        boolean handled = tapDetector.onTouchEvent(event);
        handled |= gestureHandler.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (getScale() > MIN_SCALE) {
            suppMatrix.postTranslate(dx, dy);
            keepInBounds();
            applyMatrix();
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // a fling moves the zoomed image on by a tenth of a second of its speed (the handler hands
        // the velocity on reversed)
        onDrag(-velocityX / 10f, -velocityY / 10f);
    }

    @Override
    public void onScale2(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
            float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
            float factor = target / scale;
            suppMatrix.postScale(factor, factor, focusX, focusY);
            keepInBounds();
            applyMatrix();
        }
    }

    /**
     * Starts zooming from the image as it is shown now, whatever scale type placed it.
     */
    private void applyMatrix() {
        if (getScaleType() != ScaleType.MATRIX) {
            fitScaleType = getScaleType();
            baseMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Keeps the zoomed image over the whole view: no empty band opens at an edge while the image
     * is larger than the view.
     */
    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        Matrix m = new Matrix(getScaleType() == ScaleType.MATRIX ? baseMatrix : getImageMatrix());
        m.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(rect);
        float dx = 0;
        float dy = 0;
        int w = getWidth();
        int h = getHeight();
        if (rect.width() <= w) {
            dx = (w - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < w) {
            dx = w - rect.right;
        }
        if (rect.height() <= h) {
            dy = (h - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < h) {
            dy = h - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }
}

/*
 * Shows one filter as a thumbnail button whose icon is the current image rendered through that
 * filter. setup sets the label, registers with ImageShowManager and prepares the highlight paint
 * and the shared badge. setAction then supplies the category and its representation. When no icon
 * is cached, onDraw calls requestIcon, which schedules a render of a copy of the small preview
 * bitmap. onBitmapChanged receives the result, draws any overlay on it, shows it and caches it on
 * the category. onReset clears the icon so the next draw renders it again. The loading flag keeps
 * a button to one render request at a time.
 */
package com.android.gallery3d.filtershow.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.photoeditor.R;

import com.android.gallery3d.filtershow.FilterShowActivity;
import com.android.gallery3d.filtershow.processing.BitmapResult;
import com.android.gallery3d.filtershow.processing.ImageListener;
import com.android.gallery3d.filtershow.processing.ProcessingPolicy;
import com.android.gallery3d.filtershow.category.CategoryAdapter;
import com.android.gallery3d.filtershow.category.CategoryItem;
import com.android.gallery3d.filtershow.render.RenderRequest;
import com.android.gallery3d.filtershow.util.BitmapHelper;
import com.android.gallery3d.filtershow.filters.FilterRepresentation;
import com.android.gallery3d.filtershow.imageshow.GeometryMetadata;
import com.android.gallery3d.filtershow.imageshow.ImageChangeListener;
import com.android.gallery3d.filtershow.imageshow.ImageShowManager;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class FilterIconButton extends IconButton implements View.OnClickListener, ImageListener,
        ImageChangeListener {
    private CategoryItem action;
    private Bitmap iconBitmap = null;
    private boolean iconFromFilter = false;
    private FilterRepresentation filterRepresentation = null;

    private int margin;
    private Paint paint;
    private CategoryAdapter adapter;

    /**
     * Static, so every button shares one decoded badge, decoded on the first setup.
     */
    private static Bitmap seekBadge = null;

    private Bitmap icon = null;
    /**
     * True from scheduling a render until onBitmapChanged runs; requestIcon does nothing while it
     * is set.
     */
    private boolean loading = false;

    public FilterIconButton(Context context) {
        super(context);
    }

    public FilterIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup(String name, LinearLayout parent, CategoryAdapter adapter) {
        this.adapter = adapter;
        // In mode 8 the label is hidden, but the name is still used as the content description.
        if (this.adapter.getMode() == 8) {
            setText(null);
        } else {
            setText(name);
        }
        setContentDescription(name);

        super.setOnClickListener(this);
        Resources resources = getContext().getResources();

        ImageShowManager.getInstance().addListener(this);
        margin = resources.getDimensionPixelSize(R.dimen.thumbnail_margin);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resources.getColor(R.color.black60));

        // Decoded only once, because the field is shared across instances.
        if (seekBadge == null) {
            seekBadge = BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.thumbnail_seek);
        }
        invalidate();
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, FilterIconButton.class);
        FilterShowActivity activity = (FilterShowActivity) getContext();
        // The caller must have set an Integer tag on the view. The representation must already be
        // set through setAction.
        activity.selectFilter((Integer) v.getTag());
        // Intensity is reset to full before the filter is applied, so a click always applies the
        // filter at full strength.
        filterRepresentation.setIntensity(1f);
        activity.applyRepresentation(filterRepresentation, false);
        activity.onFilterClicked(((Integer) v.getTag()));
        adapter.setSelected(v);
    }

    public FilterRepresentation getFilterRepresentation() {
        return filterRepresentation;
    }

    public void setAction(CategoryItem a) {
        this.action = a;
        if(action!=null){
            // An icon already cached on the category is reused, so a rebound button skips
            // rendering. A null icon makes the next onDraw request one.
            if(action.getIconBitmap()!=null){
                icon = action.getIconBitmap();
                setIcon(icon);
            } else {
                icon = null;
            }
            setFilterRepresentation(action.getRepresentation());
        }
    }

    private void setFilterRepresentation(FilterRepresentation r) {
        filterRepresentation = r;
        if (filterRepresentation != null) {
            if (filterRepresentation.getOverlayId() != 0) {
                // The overlay resource is decoded once per category and stored on it, so later
                // bindings share the bitmap.
                if (action.getOverlayBitmap() == null) {
                    iconBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(),
                            filterRepresentation.getOverlayId());
                    action.setOverlayBitmap(iconBitmap);
                } else {
                    iconBitmap = action.getOverlayBitmap();
                }
            } else {
                iconBitmap = null;
            }
        }
        iconFromFilter = filterRepresentation.isOverlayOnly();

        // Overlay-only filters use the overlay itself as the icon, so onDraw never requests a
        // render for them.
        if (iconFromFilter) {
            assert (iconBitmap != null);
            setIcon(iconBitmap);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // During a frame that requests an icon, the text and drawables are not drawn; only the
        // selection highlight may appear.
        if (icon == null && !iconFromFilter) {
            requestIcon();
        } else {
            super.onDraw(canvas);
        }

        if (adapter.isSelected(this)) {
            Drawable[] c = getCompoundDrawables();
            Drawable top = c[1];
            if (top != null) {
                canvas.save();
                // The origin moves to the top drawable's position, less margin plus 1. The
                // rectangle offsets bounds by margin, giving a highlight that starts 1 pixel
                // before the icon.
                canvas.translate(getScrollX() + getPaddingLeft()
                        + getCompoundDrawablePadding() - margin - 1, getScrollY()
                        + getPaddingTop() - margin - 1);
                Rect bounds = top.getBounds();
                canvas.drawRect(bounds.left + margin, bounds.top + margin, bounds.right + margin,
                        bounds.bottom + margin, paint);
                // the badge is only drawn for items with a positive tag, centered on the icon
                if ((Integer) getTag() > 0) {
                    // The area is the icon widened by margin+1 on each side. For example, bounds
                    // 0..100, margin 4 and a 24 px badge give x = (100+8+2-0-24)/2 = 43, so the
                    // badge is centred across 110 px.
                    float x = (bounds.right + margin * 2 + 2 - bounds.left - seekBadge
                            .getWidth()) / 2.0f;
                    float y = (bounds.bottom + margin * 2 + 2 - bounds.top - seekBadge.getHeight())
                            / 2.0f;
                    canvas.drawBitmap(seekBadge, x, y, null);
                }
                canvas.restore();
            }
        }
    }

    @Override
    public void onBitmapChanged(BitmapResult result) {
        // Cleared before the null check, so a failed render still lets a later onDraw try again.
        loading = false;
        Bitmap newBitmap = result.getBitmap();
        if (newBitmap != null) {
            if (iconFromFilter) {
                setIcon(iconBitmap);
            } else {
                icon = newBitmap;
                if (iconBitmap != null) {
                    // The overlay is drawn straight onto the rendered bitmap, which is then cached
                    // on the category.
                    BitmapHelper.drawOverlay(icon, iconBitmap, false);
                }
                setIcon(icon);
                if (action != null) {
                    action.setIconBitmap(icon);
                }
            }
        }
    }

    @Override
    public void onReset() {
        // Overlay-only icons do not depend on the image, so they are kept on reset.
        if (!iconFromFilter) {
            icon = null;
            invalidate();
        }
    }

    private void requestIcon() {
        Bitmap smallBitmap = ImageShowManager.getInstance().getSmallBitmap();
        // Without a preview or a category nothing is scheduled, and the next onDraw tries again.
        if (smallBitmap != null && action != null && !loading) {
            RenderRequest request = new RenderRequest();
            request.setFilterRepresentation(this.filterRepresentation);
            GeometryMetadata geo = request.geometry;
            // Photo and crop bounds are both set to the whole preview, so the render covers the
            // full small image.
            RectF smallBounds = new RectF(0, 0, smallBitmap.getWidth(), smallBitmap.getHeight());
            geo.setPhotoBounds(smallBounds);
            geo.setCropBounds(smallBounds);
            // If the policy is not ready, loading stays false and the next draw retries.
            if (ProcessingPolicy.getInstance().isReady()) {
                loading = true;
                // A mutable ARGB_8888 copy is rendered, so the shared small bitmap is not changed.
                BitmapResult.schedule(smallBitmap.copy(Bitmap.Config.ARGB_8888, true),
                        request, 3, this);
            } 
        }
    }
}

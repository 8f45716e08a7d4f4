/*
 * Shows one adjustment category as a label with an icon above it. bind matches the category name
 * against localized strings to choose a normal and a selected drawable, shows the normal one with
 * the name, keeps the category's representation and makes the view its own click listener. A click
 * asks the hosting activity to apply that representation and tells the adapter that this view is
 * selected. setupSelect switches between the two drawables and text colours.
 */
package com.android.gallery3d.filtershow.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.photoeditor.R;

import com.android.gallery3d.filtershow.FilterShowActivity;
import com.android.gallery3d.filtershow.category.CategoryAdapter;
import com.android.gallery3d.filtershow.category.CategoryItem;
import com.android.gallery3d.filtershow.filters.FilterRepresentation;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class AdjustIconView extends TextView implements View.OnClickListener{

    /**
     * Comes from the bound category and is passed to the activity on each click.
     */
    private FilterRepresentation filterRepresentation;
    private CategoryItem category;
    /**
     * Drawable resource ids set by bind; they stay 0 until a name matches, and 0 means no top
     * drawable.
     */
    private int normalIcon;
    private int selectIcon;
    private String filterName;
    private CategoryAdapter categoryAdapter;

    public AdjustIconView(Context context) {
        super(context);
    }

    public AdjustIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * If either argument is null, nothing is stored and no click listener is set, so onClick can
     * only run after a successful bind.
     */
    public void bind(CategoryItem catrgoryItem, CategoryAdapter adapter) {
        if (catrgoryItem != null && adapter != null) {
            category = catrgoryItem;
            categoryAdapter = adapter;
            filterName = catrgoryItem.getName();
            Resources resources = getContext().getResources();
            // The name is compared with localized string resources, so a category only gets its
            // icons when its name equals the string for the current locale.
            if (resources.getString(R.string.exposure).equals(filterName)) {
                normalIcon = R.drawable.exposure_normal;
                selectIcon = R.drawable.exposure_select;
            } else if (resources.getString(R.string.contrast).equals(filterName)) {
                normalIcon = R.drawable.contrast_normal;
                selectIcon = R.drawable.contrast_select;
            } else if (resources.getString(R.string.saturation).equals(filterName)) {
                normalIcon = R.drawable.saturated_normal;
                selectIcon = R.drawable.saturated_select;
            } else if (resources.getString(R.string.shadow_recovery).equals(filterName)) {
                normalIcon = R.drawable.shadows_normal;
                selectIcon = R.drawable.shadows_select;
            } else if (resources.getString(R.string.sharpness).equals(filterName)) {
                normalIcon = R.drawable.sharpen_normal;
                selectIcon = R.drawable.sharpen_select;
            }
            setCompoundDrawablesWithIntrinsicBounds(0, normalIcon, 0, 0);
            setText(filterName);
            setFilterRepresenation(category.getRepresentation());
            // super is called directly so that this class's own handler is the one registered.
            super.setOnClickListener(this);
        }
    }

    private void setFilterRepresenation(FilterRepresentation filterRepresentation) {
        this.filterRepresentation = filterRepresentation;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, AdjustIconView.class);
        ((FilterShowActivity)getContext()).applyRepresentation(filterRepresentation, false);
        categoryAdapter.setSelected(v);
    }
    
    /**
     * Both branches set the icon and the colour together, so a view never shows a selected icon
     * with unselected text.
     */
    public void setupSelect(boolean isSelected) {
        if (isSelected) {
            setCompoundDrawablesWithIntrinsicBounds(0, selectIcon, 0, 0);
            setTextColor(getContext().getResources().getColor(R.color.c1a0909));
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, normalIcon, 0, 0);
            setTextColor(getContext().getResources().getColor(R.color.a5a5a5));
        }
    }
}

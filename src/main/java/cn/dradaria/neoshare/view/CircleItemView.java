/*
 * Wraps the label_item layout in a FrameLayout and looks up its cover image and name text once, so
 * callers can fill them through the two getters after construction.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

public class CircleItemView extends FrameLayout {

    private ImageView coverView;
    private TextView nameView;

    /**
     * Delegates with null attributes, so both constructors share a single inflation path.
     */
    public CircleItemView(Context context) {
        this(context, null);
    }

    public CircleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with no parent, so any layout_ params on the XML root are dropped; addView then
        // attaches it with FrameLayout's default params.
        View view = LayoutInflater.from(context).inflate(R.layout.label_item,
                null);
        coverView = (ImageView) view.findViewById(R.id.label_cover_view);
        nameView = (TextView) view.findViewById(R.id.label_name);
        addView(view);
    }

    public final ImageView getCoverView() {
        return coverView;
    }

    public final TextView getNameView() {
        return nameView;
    }

}

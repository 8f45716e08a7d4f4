/*
 * Inflates the label_search_item layout into a FrameLayout and looks up its cover image and name
 * text once, during construction.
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

public class CircleSearchItemView extends FrameLayout {

    private ImageView coverView;
    private TextView nameView;

    public CircleSearchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with no parent, so XML layout params on the root are dropped and addView
        // supplies FrameLayout defaults instead.
        View view = LayoutInflater.from(context).inflate(
                R.layout.label_search_item, null);
        coverView = (ImageView) view.findViewById(R.id.label_cover_view);
        nameView = (TextView) view.findViewById(R.id.label_name);
        addView(view);
    }

}

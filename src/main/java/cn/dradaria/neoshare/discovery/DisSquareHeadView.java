/*
 * Composite header for a RecyclerView list that inflates a layout holding a find-circle view and a
 * hot-circle view. refresh() asks both children to reload their data. The view sets its own
 * RecyclerView layout params, so it fills the list's width and wraps its height when added as a
 * list item.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;

public class DisSquareHeadView extends LinearLayout {

    private DisSquareHeadFindCircle findCircleView;
    private DisSquareHeadHotCircle hotCircleView;

    public DisSquareHeadView(Context context) {
        super(context);
        initView(context);
    }

    public DisSquareHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DisSquareHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Runs from every constructor. The two casts assume the inflated layout contains views with
     * these ids and of these types; if an id is absent, findViewById returns null and refresh()
     * would then fail.
     */
    private void initView(Context context) {
        inflate(context, R.layout.item_dis_square_head, this);
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        findCircleView = (DisSquareHeadFindCircle) findViewById(R.id.head_find_circle);
        hotCircleView = (DisSquareHeadHotCircle) findViewById(R.id.head_hot_circle);
    }

    /**
     * Relies on initView having found both children, which every constructor guarantees.
     */
    public final void refresh() {
        findCircleView.requestCategories();
        hotCircleView.loadData();
    }

}

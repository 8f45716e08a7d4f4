/*
 * A header block for the discovery square that inflates its own layout, binds a group of circle
 * views into a CircleItemViews holder and builds a 2x2 grid of chosen_circle_item views. The grid
 * cells are kept in itemViews in row order: top-left, top-right, bottom-left, bottom-right.
 * setLinkText shows the "what is circle" text and makes it open the given URL in WebviewActivity.
 */
package cn.dradaria.neoshare.discovery.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.CircleView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class DisSquareHeadHotCircle extends RelativeLayout {


    private TextView linkText;
    /**
     * Holds the four grid cells in the order initGrid adds them, so index 0 and 1 are the first
     * row and 2 and 3 the second.
     */
    private List<View> itemViews = new ArrayList<>(4);
    private CircleItemViews circleViews;
    private LinearLayout gridContainer;

    /**
     * Only the attribute-set constructors exist, so the view is created by layout inflation; both
     * do the same setup.
     */
    public DisSquareHeadHotCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DisSquareHeadHotCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates into this layout itself, which must happen before any findViewById below.
        inflate(getContext(), R.layout.layout_head_hot_circle, this);
        linkText = (TextView) findViewById(R.id.what_is_circle);
        circleViews = new CircleItemViews();
        circleViews.strongPushLayout = (RelativeLayout) findViewById(R.id.strong_push_circle);
        circleViews.coverImage = (ImageView) findViewById(R.id.topic_cover);
        circleViews.avatarView = (CircleView) findViewById(R.id.avatar);
        circleViews.creatorText = (TextView) findViewById(R.id.neoshare_circle_creator);
        circleViews.nameText = (TextView) findViewById(R.id.circle_name);
        circleViews.infoText = (TextView) findViewById(R.id.circle_info);
        gridContainer = (LinearLayout) findViewById(R.id.ll_grid_container);
        initGrid();
    }


    /**
     * Width 0 with weight 1 gives each cell half a row; the 2dp right and left margins leave a 4dp
     * gap between the two columns.
     */
    private void initGrid(){
        LinearLayout.LayoutParams layoutLineParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams layoutLineParams2 =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutLineParams.setMargins(0,  0, CommonUtils.dipToPx(getContext(), 2.0f), 0);
        layoutLineParams2.setMargins(CommonUtils.dipToPx(getContext(), 2.0f), 0, 0, 0);
        LinearLayout line1 = new LinearLayout(getContext());
        line1.setOrientation(LinearLayout.HORIZONTAL);
        View leftItem1 = LayoutInflater.from(getContext()).inflate(R.layout.chosen_circle_item, line1, false);
        View rightItem1 = LayoutInflater.from(getContext()).inflate(R.layout.chosen_circle_item, line1, false);
        // Both rows share the same two params objects, so a change to one cell's params affects
        // its counterpart in the other row.
        leftItem1.setLayoutParams(layoutLineParams);
        rightItem1.setLayoutParams(layoutLineParams2);
        line1.addView(leftItem1);
        line1.addView(rightItem1);

        LinearLayout line2 = new LinearLayout(getContext());
        line2.setOrientation(LinearLayout.HORIZONTAL);
        View leftItem2 = LayoutInflater.from(getContext()).inflate(R.layout.chosen_circle_item, line2, false);
        View rightItem2 = LayoutInflater.from(getContext()).inflate(R.layout.chosen_circle_item, line2, false);
        leftItem2.setLayoutParams(layoutLineParams);
        rightItem2.setLayoutParams(layoutLineParams2);
        line2.addView(leftItem2);
        line2.addView(rightItem2);
        gridContainer.addView(line1);
        gridContainer.addView(line2);
        // The second row gets new params after being added, replacing the defaults from addView
        // and adding a 9dp gap above it.
        LinearLayout.LayoutParams lineParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lineParams2.setMargins(0, CommonUtils.dipToPx(getContext(), 9.0f),0,0);
        line2.setLayoutParams(lineParams2);

        itemViews.add(leftItem1);
        itemViews.add(rightItem1);
        itemViews.add(leftItem2);
        itemViews.add(rightItem2);
    }

    public void setLinkText(final String url){
        // A null or empty url leaves the text's visibility and click handling unchanged; it is not
        // hidden.
        if(!TextUtils.isEmpty(url)){
            linkText.setVisibility(VISIBLE);
            linkText.setMovementMethod(new LinkMovementMethod());
            // The view is made not focusable, and the click listener, not the movement method,
            // opens the page.
            linkText.setFocusable(false);
            linkText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, DisSquareHeadHotCircle.class);
                    Intent intent = new Intent(getContext(), WebviewActivity.class);
                    // The page gets the url and a "refresh" extra of false.
                    intent.putExtra("url", url);
                    intent.putExtra("refresh", false);
                    getContext().startActivity(intent);
                }
            });
        }
    }


    /**
     * Groups the single featured circle's views, looked up once in initViews.
     */
    private class CircleItemViews{
        public RelativeLayout strongPushLayout;
        public ImageView coverImage;
        public TextView nameText;
        public TextView infoText;
        public CircleView avatarView;
        public TextView creatorText;
    }
}

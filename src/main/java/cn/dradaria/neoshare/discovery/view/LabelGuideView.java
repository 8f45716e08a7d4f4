/*
 * Overlays a first-visit guide on a label detail screen, with arrows pointing at the subscribe
 * control and the join control. The view is created invisible, positioned by updateGuidePosition
 * from those controls' sizes and positions, and then revealed with show, so positioning should
 * happen after the controls are laid out. A guide whose flag is false or whose target view is null
 * is hidden.
 */
package cn.dradaria.neoshare.discovery.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CommonUtils;

public class LabelGuideView extends FrameLayout {

    private View contentView;
    private RelativeLayout labelItem1;
    private ImageView labelGuide1;
    private ImageView labelGuide2;
    private Context context;
    private int screenHeight;
    private boolean canSubscribe = false;
    private boolean canJoin = false;
    /**
     * Stays 0 unless CommonUtils.isPostKitkatLoggedIn returns false; it is then subtracted from
     * the screen coordinates used below.
     */
    private int statusBarHeight = 0;

    public LabelGuideView(Context context, boolean canSubscribe, boolean canJoin) {
        super(context);
        this.context = context;
        this.canSubscribe = canSubscribe;
        this.canJoin = canJoin;
        initViews();
        // Kept invisible until show, so the guides never appear before updateGuidePosition has
        // placed them.
        setVisibility(INVISIBLE);
        if (!CommonUtils.isPostKitkatLoggedIn()) {
            statusBarHeight = XApplication.getStatusBarHeight();
        }
    }

    private void initViews() {
        contentView = LayoutInflater.from(context).inflate(R.layout.neo_label_detail_label_guide, null);
        labelItem1 = (RelativeLayout) contentView.findViewById(R.id.label_item_1);
        labelGuide1 = (ImageView) contentView.findViewById(R.id.label_guide_1);
        labelGuide2 = (ImageView) contentView.findViewById(R.id.label_guide_2);
        addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Read once at construction; the join arrow is placed from this height, not from the join
        // view's location.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }


    public LabelGuideView updateGuidePosition(View subscribeView, View joinView) {

        //set for label_guide_1 and label_guide_2
        AppLog.logCtError("GUIDE_FIRST_LABEL_DETAIL", "LabelGuide  canSubscribe = " + canSubscribe + "      canJoin = " + canJoin);
        if (canSubscribe && subscribeView != null) {
            int[] location1 = new int[2];
            subscribeView.getLocationOnScreen(location1);
            int t1 = location1[1];
            int l1 = location1[0];
            int h1 = subscribeView.getHeight();
            int w1 = subscribeView.getWidth();

            // The label item is aligned with the subscribe view's top, and the first arrow starts
            // just below the view's bottom edge.
            labelItem1.setY(t1 - statusBarHeight);
            labelGuide1.setY(t1 + h1 - statusBarHeight);
            // The arrow's right edge lands on the view's horizontal center: with l1 = 100, w1 =
            // 200 and a 60 px drawable, x = 100 + 100 - 60 = 140.
            labelGuide1.setX(l1 + w1 / 2 - labelGuide1.getDrawable().getIntrinsicWidth());
            AppLog.logCtError("GUIDE_FIRST_LABEL_DETAIL", "LabelGuide  t1 = " + t1 + "      l1 = " + l1 + "      h1 = " + h1 + "      w1 = " + w1);
        } else {
            labelItem1.setVisibility(GONE);
            labelGuide1.setVisibility(GONE);
        }
        if (canJoin && joinView != null) {
            int[] location2 = new int[2];
            joinView.getLocationOnScreen(location2);
            joinView.measure(0, 0);
            int h2 = getResources().getDimensionPixelSize(R.dimen.photo_detail_menu_height);
            int w2 = joinView.getWidth();
            // Measured up from the bottom: with screenHeight 1920, a 100 px drawable, a 150 px
            // menu height and no status bar offset, y = 1920 - 100 - 150 - 0 - 20 = 1650.
            labelGuide2.setY(screenHeight - labelGuide2.getDrawable().getIntrinsicHeight() - h2 - statusBarHeight - 20);
            int value = w2 / 2 - labelGuide2.getDrawable().getIntrinsicWidth();
            AppLog.logDebug("ct-->value guide_2.getDrawable().getIntrinsicHeight() = " + labelGuide2.getDrawable().getIntrinsicHeight() + "      h2 = " + h2);
            // Clamped to at least 10 px from the left: with w2 = 100 and an 80 px drawable, value
            // = 50 - 80 = -30, so x becomes 10.
            labelGuide2.setX(value > 10 ? value : 10);
        } else {
            labelGuide2.setVisibility(GONE);
        }
        // Returns this so the caller can chain show() directly after positioning.
        return this;
    }

    public void show() {
        setVisibility(VISIBLE);
    }


}

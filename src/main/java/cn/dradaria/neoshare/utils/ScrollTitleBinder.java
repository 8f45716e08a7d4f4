/*
 * Ties the activity's title bar to a scrollable layout: the bar shows the title only after the
 * content scrolls past the in-page title view, and the given view becomes the layout's scrollable
 * child. It must run after the activity's content view holding both ids is set, or the lookups
 * return null.
 */
package cn.dradaria.neoshare.utils;

import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

public class ScrollTitleBinder {

	private static final String TAG = ScrollTitleBinder.class.getSimpleName();

	 public static void setupScrollTitle(final AbstractActivity activity, final int titleId, final View view) {
         final ScrollableLayout profileScrollLayout = (ScrollableLayout) activity
                 .findViewById(R.id.scrolllayout_wrapper);
         final TextView titleView = (TextView) activity.findViewById(R.id.tv_title);
         titleView.setText(titleId);

         profileScrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
             @Override
             public void onScroll(int currentY, int maxY) {
                 NeoLog.debug(TAG, "currentY==" + currentY);
                 // The threshold is the title view's measured height minus dipToPx(activity, 6).
                 // If that call returns 18 for a 48px view, the threshold is 30, so currentY 31
                 // shows the title and 30 clears it.
                 float toTopHeight = titleView.getMeasuredHeight() - CommonUtils.dipToPx(activity, 6);
                 NeoLog.debug(TAG, "toTopHeight==" + toTopHeight);
                 if (currentY > toTopHeight) {
                     activity.setTitleText(titleId);
                 } else {
                     activity.setTitleText("");
                 }
             }
         });

         profileScrollLayout.getHelper().setScrollableChild(new ScrollableLayoutHelper.ScrollableChild() {
             @Override
             public View getScrollableView() {
                 return view;
             }
         });
     }
}

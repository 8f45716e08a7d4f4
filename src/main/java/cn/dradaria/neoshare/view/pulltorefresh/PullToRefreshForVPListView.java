/*
 * A pull-to-refresh list used as one page of a ViewPager whose pages share a header above them. A
 * blank placeholder header row reserves that header's space; onScroll reads the placeholder's top
 * and reports the header offset through ViewPagerCallback, and when scrolling stops
 * onScrollStopped lines up every other page so the shared header fits them all. Adapter changes
 * post a delayed message that resizes an empty footer so short lists still fill the screen, and a
 * refresh start is posted through the same handler after a delay. The list can also draw a
 * vertical divider line behind its rows.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

import java.util.ArrayList;

public class PullToRefreshForVPListView extends PullToRefreshListView {

    /**
     * Registered on the current adapter by setAdapter; each data change schedules an empty-footer
     * resize instead of resizing at once.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        public void onChanged() {
            super.onChanged();
            scheduleEmptyViewUpdate();
        }
    };

    public PullToRefreshForVPListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public PullToRefreshForVPListView(Context context, AttributeSet attrs,
                                      int i) {
        super(context, attrs, i);

    }

    /** A page made in code, under the header that the callback moves. */
    public PullToRefreshForVPListView(Context context, ViewPagerCallback callback) {
        super(context);
        this.viewPagerCallback = callback;
    }

    /**
     * Posts message 136 after 200 ms; the handler then calls updateEmptyView.
     */
    private void scheduleEmptyViewUpdate() {
        this.handler4.sendEmptyMessageDelayed(136, 200);
    }

    private Paint dividerPaint;
    private int dividerX;
    /**
     * While false, dispatchDraw draws no divider, so dividerPaint may stay null until
     * setDrawVerticalDivider runs.
     */
    private boolean drawVerticalDivider = false;
    /**
     * Set only by the callback constructor; while null, all header syncing in this class is
     * skipped.
     */
    private ViewPagerCallback viewPagerCallback;
    private View placeHolderHeadView;
    private View headLoadingView;
    /**
     * Adapter that adapterObserver is currently registered on, kept so it can be unregistered when
     * another adapter is set.
     */
    private ListAdapter observedAdapter;

    /**
     * Adds a blank full-width row of the given height as a list header, leaving room for the
     * shared header drawn over the list. Each call adds another header row and keeps only the
     * newest one in placeHolderHeadView, whose top the sync methods read.
     */
    public void setPlaceHolderHeadView(int headerHeight) {
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
        View view = new View(getContext());
        view.setLayoutParams(layoutParams);
        placeHolderHeadView = view;

        super.addHeaderView(view);
    }

    public View getPlaceHolderHeadView() {
        return placeHolderHeadView;
    }

    /* The names that the pages call for the placeholder, the head loading view and the header. */
    public void setHeaderHeight(int headerHeight) {
        setPlaceHolderHeadView(headerHeight);
    }

    public void setHeaderOffset(int headerHeight) {
        setPlaceHolderHeadView(headerHeight);
    }

    public void setHeaderView(View headInnerView) {
        setHeadLoadingView(headInnerView);
    }

    public void setHeadOffsetListener(OnVPViewTouchListener header) {
        setOnVPViewTouchListener(header);
    }

    public void setHeadScrollListener(OnVPViewTouchListener header) {
        setOnVPViewTouchListener(header);
    }

    public void setScrollHeader(OnVPViewTouchListener header) {
        setOnVPViewTouchListener(header);
    }

    public void setScrollListener(View bottomView) {
        setBottomView(bottomView);
    }

    /**
     * Leaves only pull-from-end, so pulling down no longer starts a refresh.
     */
    public void disableTopRefresh() {
        setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    public void setHeadLoadingView(View headInnerView) {
        this.headLoadingView = headInnerView;
    }

    @Override
    public void setSelectionFromTop(int selection, int y) {
        LogUtil2.logDebugTag("PullToRefreshForVPListView", "setSelectionFromTop  position : " + selection + "   y : " + y);
        super.setSelectionFromTop(selection, y);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Switching adapters moves the observer, so changes in the old adapter stop triggering
        // resizes; setting the same adapter again does not register twice.
        if (adapter != observedAdapter) {
            if (observedAdapter != null) {
                observedAdapter.unregisterDataSetObserver(adapterObserver);
            }
            adapter.registerDataSetObserver(adapterObserver);
            observedAdapter = adapter;
        }
    }

    /**
     * Sums the rows' heights, each measured at unspecified size plus the divider height, and stops
     * as soon as the running sum reaches fullItemHeight; the empty footer is then removed and
     * false is returned. Otherwise a footer of the missing height is added and true is returned.
     * Example: fullItemHeight 1600 with three rows of 400 and divider 0 gives 1200, so a 400 px
     * footer is added.
     */
    private boolean fillEmptyViewHeight(int fullItemHeight) {
        ListAdapter adapter = getAdapter();
        int footer = getFooterViewsCount();
        int mTotalCount = adapter.getCount();
        // With 6 entries and 1 footer, heightCount is 4 and rows 1 to 4 are measured; index 0 is
        // left out of the loop.
        int heightCount = mTotalCount - footer - 1;
        LogUtil2.logDebug("debug s 01  mTotalCount = " + mTotalCount + "     heightCount = " + heightCount);
        int allItemHeight = 0;
        for (int i = 1; i < heightCount + 1; i++) {
            // No convertView is passed, so the adapter builds a fresh view for each row just for
            // measuring.
            View surfaceView = adapter.getView(i, null, this);
            surfaceView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));

            allItemHeight += surfaceView.getMeasuredHeight() + getDividerHeight();
            LogUtil2.logDebug("debug s 5  i = " + i + "      height = " + allItemHeight);
            // 移除
            if (allItemHeight >= fullItemHeight) {
                LogUtil2.logErrorTag("ct", "setEmptyView hideEmptyView:" + allItemHeight);
                removeEmptyFooter();
                return false;
            }
        }
        LogUtil2.logErrorTag("ct", "setEmptyView fullItemHeight:" + fullItemHeight);
        LogUtil2.logErrorTag("ct", "setEmptyView allItemHeight:" + allItemHeight);
        LogUtil2.logErrorTag("ct", "setEmptyView addEmptyView");
        // 增高
        addEmptyFooter(fullItemHeight - allItemHeight);
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        LogUtil2.logDebugTag("PullToRefreshForVPListView", "onScroll 1 : view.getCount() = " + view.getCount() + "     firstVisibleItem = " + firstVisibleItem
                + "     visibleItemCount = " + visibleItemCount + "     totalItemCount = " + totalItemCount);
        syncPlaceHolder(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        if (viewPagerCallback != null && placeHolderHeadView != null) {

            // 0 is AbsListView.SCROLL_STATE_IDLE, so pages are aligned only once the scroll has
            // come to rest.
            if (scrollState == 0) {
                LogUtil2.logDebugTag("PullToRefreshForVPListView", "onScrollStateChanged 1 : view.getCount() = " + view.getCount());
                onScrollStopped(placeHolderHeadView.getTop());
            }
        }
    }

    /**
     * Moves the shared header with this list. While the placeholder is the first or second visible
     * row and its top is within the maximum offset, the header is scrolled by minus that top: with
     * a maximum of 300 and a top of -120 it gets 120. Positive tops change nothing. Once the list
     * is scrolled further and the header still has a positive Y, the header is pushed to the full
     * maximum offset.
     */
    private void syncPlaceHolder(int firstVisibleItem) {
        if (viewPagerCallback != null && placeHolderHeadView != null) {
            int cY = placeHolderHeadView.getTop();
            LogUtil2.logDebugTag("PullToRefreshForVPListView", "onScroll 22 :   firstVisibleView.getTop() = " + cY);
            if (firstVisibleItem <= 1 && cY >= -viewPagerCallback.getMaxHeaderOffset()) {
                if (cY <= 0) {
                    viewPagerCallback.onHeaderScroll(-cY);
                }
            } else {
                //头是不是还在
                LogUtil2.logDebugTag("PullToRefreshForVPListView", "onScroll 33 :  location[1] = " + viewPagerCallback.getHeaderY() + "   m.getSystemStatusBarHeight() = " + XApplication.getStatusBarHeight());
                if (viewPagerCallback.getHeaderY() > 0) {
                    viewPagerCallback.onHeaderScroll(viewPagerCallback.getMaxHeaderOffset());
                }
            }
        }
    }

    //这边是headheight滚动的
    private void forwardHeaderScroll(int cY) {
        if (viewPagerCallback != null && placeHolderHeadView != null) {
            if (cY < 0) {
                cY = 0;
            }
            viewPagerCallback.setHeaderOffset(cY);
        }
    }

    /**
     * Only called with viewPagerCallback set, as both callers check it. For each page other than
     * the current one: if this list rests with row 1 first and the placeholder within the maximum
     * offset, the other page is placed at row 1 with the same top; if this list is fully at the
     * top, the other page selects row 1; otherwise, when the other page's placeholder is not yet
     * scrolled by the full maximum, it is pushed to row 1 at minus the maximum.
     */
    private void onScrollStopped(int cY) {
        LogUtil2.logDebugTag("PullToRefreshForVPListView", "scrollStopped !!");
        int firstVisibleItem = getFirstVisiblePosition();
        if (viewPagerCallback.getPagerViews().size() > 0) {
            LogUtil2.logDebugTag("PullToRefreshForVPListView", "scrollStopped 1!" + " :  cY = " + cY);
            // A positive top means the placeholder sits below the list's top edge, and then no
            // page is moved.
            if (cY <= 0) {
                for (int i = 0; i < viewPagerCallback.getPagerViews().size(); i++) {
                    if (i != viewPagerCallback.getViewPager().getCurrentItem()) {
                        PullToRefreshForVPListView otherListView = viewPagerCallback.getPagerViews().get(i);
                        int otherfirstVisibleItem = otherListView.getFirstVisiblePosition();
                        int oldCY = otherListView.getPlaceHolderHeadView().getTop();
                        LogUtil2.logDebugTag("PullToRefreshForVPListView", "scrollStopped 2 :   firstVisibleItem = " + firstVisibleItem + "     cY = " + cY);
                        LogUtil2.logDebugTag("PullToRefreshForVPListView", "scrollStopped 3 :   otherFirstVisiblePosition = " + otherfirstVisibleItem + "     oldCY = " + oldCY);
                        if (firstVisibleItem == 1 && cY >= -viewPagerCallback.getMaxHeaderOffset()) {
                            LogUtil2.logDebugTag("PullToRefreshForVPListView", "scrollStopped 4!" + " :  cY = " + cY);
                            if (cY <= 0) {
                                viewPagerCallback.onHeaderScroll(-cY);
                                otherListView.setSelectionFromTop(1, cY);
                            }
                        } else if (firstVisibleItem == 0 && cY == 0) {
                            viewPagerCallback.onHeaderScroll(0);
                            otherListView.setSelection(1);
                            LogUtil2.logDebugTag("PullToRefreshForVPListView", "scrollStopped 5!");
                        } else if (otherfirstVisibleItem <= 1 && oldCY > -viewPagerCallback.getMaxHeaderOffset()) {
                            LogUtil2.logDebugTag("PullToRefreshForVPListView", "scrollStopped 6!");
                            otherListView.setSelectionFromTop(1, -viewPagerCallback.getMaxHeaderOffset());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onHeaderScrolling(int headerLayoutParamsTopMargin) {
        super.onHeaderScrolling(headerLayoutParamsTopMargin);
        LogUtil2.logDebugTag("PullToRefreshForVPListView", "onScroll 1.0 : headerXScrolling");
        forwardHeaderScroll(headerLayoutParamsTopMargin);
    }

    @Override
    protected void onHeaderResetComplete() {
        super.onHeaderResetComplete();
        if (viewPagerCallback != null) {
            onScrollStopped(0);
        }
    }

    @Override
    public void postRefreshComplete() {
        super.postRefreshComplete();
        // The head loading view is hidden in addition to the base completion.
        hideHeadLoading();
    }

    @Override
    public void setRefreshing() {
        LogUtil2.logDebugTag("PullToRefreshForVPListView", "setRefreshing,mPullRefreshing =" + this.refreshing + "mPullLoading="
                + this.loading);
        if (isRefreshing2()) {
            return;
        }
        LogUtil2.logDebugTag("PullToRefreshForVPListView", "----setRefreshing");
        setSelection(0);
        startRefresh();
    }

    @Override
    public void startRefresh() {
        LogUtil2.logDebugTag("PullToRefreshForVPListView",
                "----startRefresh,mPullRefreshing=" + this.refreshing);
        if (refreshing == true) {
            return;
        }
        if (handler4.hasMessages(137)) {
            handler4.removeMessages(137);
        }
        handler4.sendEmptyMessageDelayed(137, 500);
    }

    @Override
    public void stopRefresh() {
        if (refreshing) {
            if (smoothScrolling) {
                completeInScrolling = true;
            }
            LogUtil2.logDebugTag("PullToRefreshForVPListView",
                    "stopRefresh,mCompleteInScrolling=" + completeInScrolling);
            refreshing = false;
            headerView.onRefreshComplete();
        }
    }

    /**
     * Shows the head loading view and starts the comment_sending animation on it; does nothing
     * when no view is set.
     */
    private void showHeadLoading() {
        if (headLoadingView != null) {
            headLoadingView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.comment_sending);
            headLoadingView.startAnimation(animation);
        }
    }

    /**
     * Stops the animation started by showHeadLoading, then takes the view out of layout with GONE.
     */
    private void hideHeadLoading() {
        if (headLoadingView != null) {
            headLoadingView.clearAnimation();
            headLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Target height for the list content: the screen height minus the dimen_120 dimension; with a
     * 1920 px screen and a 360 px dimension it is 1560.
     */
    private int getFullItemHeight() {
        int size = getResources().getDimensionPixelSize(R.dimen.dimen_120);
        return getDisplayHeight() - size;
    }

    /**
     * -1 means not yet read; the screen height is fetched once and then reused.
     */
    private int displayHeight = -1;

    private int getDisplayHeight() {
        if (displayHeight == -1) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            displayHeight = dm.heightPixels;
        }
        return displayHeight;
    }

    @Override
    protected void updateEmptyView() {
        LogUtil2.logErrorTag("zhangsan", "setupEmptyView2  ========== mEmptyView:"
                + this.emptyView);
        fillEmptyViewHeight(getFullItemHeight());
    }

    /**
     * Created during construction, so it posts to the thread that builds this view, and both
     * delayed actions touch the list from that thread.
     */
    Handler handler4 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 136:
                    // adapter data changed: resize the empty footer
                    updateEmptyView();
                    break;
                case 137:
                    // delayed start of a pull-down refresh
                    setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    // refreshing is set before onRefresh, so a startRefresh made from inside the
                    // listener returns early.
                    refreshing = true;
                    headerView.setState(2);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                    showHeadLoading();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Implemented by the pager's owner; it supplies all pages, the pager for the current index,
     * the header's Y and maximum offset, and the two ways to move the header.
     */
    public static interface ViewPagerCallback {
        public ArrayList<PullToRefreshForVPListView> getPagerViews();

        public ViewPager getViewPager();

        public void onHeaderScroll(int offset);

        public void setHeaderOffset(int offset);

        public int getHeaderY();

        public int getMaxHeaderOffset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil2.logDebug("DEBUG  VP onTouchEvent ");

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        LogUtil2.logDebug("DEBUG  VP onInterceptTouchEvent ");
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogUtil2.logDebug("DEBUG  VP dispatchTouchEvent ");
        // Each touch event is first handed to the listener, then dispatched normally; the listener
        // cannot stop or consume it.
        if (vpTouchListener != null) {
            vpTouchListener.dispatchTouch(ev);
        }
        return super.dispatchTouchEvent(ev);

    }

    OnVPViewTouchListener vpTouchListener;

    public static interface OnVPViewTouchListener {
        public void dispatchTouch(MotionEvent ev);
    }

    public void setOnVPViewTouchListener(OnVPViewTouchListener vpTouchListener) {
        this.vpTouchListener = vpTouchListener;

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (drawVerticalDivider && getAdapter() != null && getAdapter().getCount() > 0
                && getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount() > 0) {
            canvas.drawLine(dividerX, 0, dividerX, canvas.getHeight(), dividerPaint);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * initDivider runs on every call, so the paint exists before dispatchDraw can use it.
     */
    public void setDrawVerticalDivider(boolean drawVerticalDivider) {
        this.drawVerticalDivider = drawVerticalDivider;
        initDivider();
    }

    private void initDivider() {
        dividerPaint = new Paint();
        dividerPaint.setColor(XApplication.getXResource().getColor(R.color.black20));
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(3);
        dividerPaint.setAntiAlias(true);
        dividerX = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_81);
    }
}

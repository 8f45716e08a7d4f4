/*
 * Pulling down at the top of the list opens a refresh header, and pulling up at the end, tapping
 * the footer or stopping a scroll near the end loads more rows. onTouchEvent grows the header's
 * visible height or the footer's bottom margin as the finger moves, damped by pullResistance. On
 * release, SmoothScrollRunnable animates the header or footer back, and its callback calls
 * startRefresh or startLoadMore, which notify the RefreshListener. The screen reports results
 * through the post methods, whose handler messages end the refresh or load or narrow the mode.
 * mode is the configured mode and currentMode is the one shown at the moment; setCurrentMode
 * switches the header and footer to match it.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.video.VideoPlayer;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    private final static String TAG = PullToRefreshListView.class.getSimpleName();

    /**
     * The four message codes the handler switches on, queued by postNoMoreData,
     * postRefreshComplete, postFooterNoMoreState and postResetMode.
     */
    private final int MSG_NO_MORE_DATA = 1;
    private final int MSG_RESET_STATE = 2;
    private final int MSG_FOOTER_STATE = 3;
    private final int MSG_MODE_RESET = 4;

    protected XListViewHeader headerView;
    protected XListViewFooter footerView;
    /**
     * A spacer footer that starts at zero height and sits before the loading footer;
     * setEmptyViewHeight resizes it, and resetFooterHeight treats a positive height as expanded.
     */
    protected View emptyView;
    /**
     * The header's inner frame, found by id; its measured height sets headerHeight, and
     * setCurrentMode shows or hides it.
     */
    private FrameLayout headerContainer;

    /**
     * -1 means no touch is being tracked; onTouchEvent seeds both values from the first event it
     * sees and sets lastRawY back to -1 when a gesture ends.
     */
    private float lastRawY = -1.0f;
    private float startRawY = -1.0f;
    /**
     * Pull threshold in pixels, 0 until the header's first layout; past it the header goes to
     * state 1, and a release there holds it open at this height.
     */
    private int headerHeight;

    /**
     * True from startRefresh until stopRefresh; loading below is true from startLoadMore until
     * stopLoadMore or MSG_FOOTER_STATE, and isRefreshing2 reports either.
     */
    protected boolean refreshing = false;
    /**
     * True while a SmoothScrollRunnable keeps posting itself for another frame, false once it
     * finishes.
     */
    protected boolean smoothScrolling = false;

    protected boolean loading = false;
    /**
     * Keeps the loading footer from being added more than once, however many times setAdapter
     * runs.
     */
    private boolean footerAdded = false;
    private boolean loadMoreEnabled = true;
    /**
     * How many rows short of the end an idle scroll may stop and still start a load; see
     * shouldLoadMore.
     */
    private int preloadCount = 1;
    /**
     * The outside listener; the list registers itself with the superclass and forwards each scroll
     * event here.
     */
    private OnScrollListener scrollListener;
    /**
     * Set when stopRefresh runs during an animation; while set, a release does not start a new
     * refresh and drag distance goes to the title listener. Each finished animation clears it.
     */
    protected boolean completeInScrolling;
    protected RefreshListener refreshListener;
    private PlayingPositionProvider playingPositionProvider;

    /**
     * mode is what the screen configured; currentMode is what a gesture or a running refresh or
     * load shows at the moment, and MSG_RESET_STATE copies mode back into it.
     */
    private PullToRefreshBase.Mode mode = PullToRefreshBase.Mode.BOTH;
    private PullToRefreshBase.Mode currentMode = PullToRefreshBase.Mode.BOTH;
    private TitleScrollListener titleScrollListener;
    /**
     * Finger movement is divided by this: with 2.0, a 40 px drag moves the header or footer 20 px.
     */
    protected float pullResistance = 2.0f;
    private SmoothScrollRunnable smoothScrollRunnable;
    /**
     * 0 makes SmoothScrollRunnable drive the header's visible height, any other value the footer's
     * bottom margin; it is read on every frame.
     */
    private int smoothScrollTarget;
    /**
     * The post methods queue messages here so the state changes run later, on the thread that
     * created the view, rather than inside the caller.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // If the configured mode shows the header, only pulling from the start remains;
                // otherwise pulling is disabled. setMode replaces mode itself, so a later reset
                // keeps the narrower mode. Then the spacer is resized and the footer is shown in
                // state 3.
                case MSG_NO_MORE_DATA:
                    LogUtil2.logErrorTag(TAG,"HANLDE_NO_MORE_DATA");
                    if (PullToRefreshListView.this.mode.showHeaderLoadingLayout()) {
                        PullToRefreshListView.this.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        PullToRefreshListView.this.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    PullToRefreshListView.this.updateEmptyView();
                    PullToRefreshListView.this.footerView.showContent();
                    PullToRefreshListView.this.footerView.setState(3);
                    break;
                // Ends any refresh and load, then copies the configured mode back into
                // currentMode, undoing the PULL_FROM_START or PULL_FROM_END that startRefresh or
                // startLoadMore set.
                case MSG_RESET_STATE:
                    PullToRefreshListView.this.stopRefresh();
                    PullToRefreshListView.this.stopLoadMore();
                    PullToRefreshListView.this.setCurrentMode(PullToRefreshListView.this.mode);
                    break;
                // Clears loading directly instead of calling stopLoadMore, which would put the
                // footer back in state 0; here it stays in state 4.
                case MSG_FOOTER_STATE:
                    PullToRefreshListView.this.loading = false;
                    PullToRefreshListView.this.footerView.setState(4);
                    break;
                // The same narrowing of the mode as MSG_NO_MORE_DATA, leaving the footer and the
                // spacer as they are.
                case MSG_MODE_RESET:
                    if (PullToRefreshListView.this.mode.showHeaderLoadingLayout()) {
                        PullToRefreshListView.this.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        PullToRefreshListView.this.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    break;
            }
        }
    };

    /**
     * Each constructor turns off fading edges and builds the header and footers through initViews.
     */
    public PullToRefreshListView(Context context) {
        super(context);
        setFadingEdgeLength(0);
        initViews(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFadingEdgeLength(0);
        initViews(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFadingEdgeLength(0);
        initViews(context);
    }

    /**
     * The header goes in as a header view and the spacer as the first footer; the loading footer
     * is only created here and is added in setAdapter, so it follows the spacer. An exception is
     * printed and swallowed, and fields created after the failing step stay null.
     */
    private void initViews(Context context) {
        try {
        	headerView = new XListViewHeader(context);
            headerContainer = (FrameLayout)headerView.findViewById(R.id.fl_inner);
            addHeaderView(headerView);
            emptyView = new View(getContext());
            emptyView.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, 0));
            emptyView.setOnClickListener(null);
            addFooterView(emptyView);
            footerView = new XListViewFooter(context);
            headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // In HEAD_SCALE mode the threshold is half the container: a 120 px container
                    // gives headerHeight 60. The listener then removes itself, so only the first
                    // layout counts.
                    int suggestedMinimumHeight = PullToRefreshListView.this.headerContainer.getHeight();
                    PullToRefreshListView.this.headerHeight = PullToRefreshListView.this.pullMode ==
                            PullToRefreshListView.PULL_MODE.HEAD_SCALE
                            ? suggestedMinimumHeight / 2
                            : suggestedMinimumHeight;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        PullToRefreshListView.this.headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        PullToRefreshListView.this.headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // Calls the superclass directly, because the override below only stores the listener;
            // the list must hear every scroll itself to track totalItemCount and load near the
            // end.
            super.setOnScrollListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads only the top of the header, zeroing its other paddings.
     */
    public void setHeaderPaddingTop(int paddingTopValue) {
        headerView.setPadding(0, paddingTopValue, 0, 0);
    }

    /**
     * The loading footer is added before the adapter is set, on the first call only. An adapter
     * that implements PlayingPositionProvider is kept for onScroll; any other adapter clears it.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
        if (adapter instanceof PlayingPositionProvider) {
            playingPositionProvider = (PlayingPositionProvider) adapter;
        } else {
            playingPositionProvider = null;
        }
    }

    /**
     * Returns -1 when the adapter gives no playing position.
     */
    public int getPlayingPosition() {
        if (playingPositionProvider != null) {
            return playingPositionProvider.getPlayingPosition2();
        }
        return -1;
    }

    /**
     * INVISIBLE hides the header container but keeps its space. Each time the footer is shown, it
     * is reset to state 0 and gets a new click handler that records the click event and starts
     * loading.
     */
    protected void setCurrentMode(PullToRefreshBase.Mode mode) {
        currentMode = mode;
        if (currentMode.showHeaderLoadingLayout()) {
            headerContainer.setVisibility(View.VISIBLE);
        } else {
            headerContainer.setVisibility(View.INVISIBLE);
        }
        if (currentMode.showFooterLoadingLayout()) {
            footerView.showContent();
            footerView.setState(0);
            footerView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, PullToRefreshListView.class);
                    startLoadMore();
                }
            });
        } else {
            footerView.hideContent();
            footerView.setOnClickListener(null);
        }
    }

    /**
     * Mode could NOT be null
     *
     * @param mode
     */
    public void setMode(PullToRefreshBase.Mode mode) {
        // Sets both the configured and the shown mode. mode must not be null, because
        // setCurrentMode calls methods on it.
        this.mode = mode;
        setCurrentMode(mode);
    }

    public void postNoMoreData() {
        // Delayed by 200 ms; each call queues its own message, so repeated calls repeat the work.
        handler.sendEmptyMessageDelayed(MSG_NO_MORE_DATA, 200);
    }

    public void postResetMode() {
        // Delayed by 50 ms; narrows the mode the same way MSG_NO_MORE_DATA does.
        handler.sendEmptyMessageDelayed(MSG_MODE_RESET, 50);
    }

    public void postFooterNoMoreState() {
        // Queued with no delay, so it runs on the handler's next turn.
        handler.sendEmptyMessage(MSG_FOOTER_STATE);
    }

    /**
     * When the rows do not fill the list, the spacer gets the remaining height if that is
     * positive; otherwise, and whenever the list is full, it goes back to zero.
     */
    protected void updateEmptyView() {
        LogUtil2.logErrorTag("jdoe","setupEmptyView mEmptyView:" + emptyView);
        if (!isViewFull()) {
            int emptyHeight = getEmptyViewHeight();
            LogUtil2.logErrorTag("jdoe","setupEmptyView emptyHeight:" + emptyHeight);
            if (emptyHeight > 0) {
                LogUtil2.logErrorTag("jdoe","setupEmptyView addFooterView");
                addEmptyFooter(emptyHeight);
            } else {
                removeEmptyFooter();
            }
        } else {
            removeEmptyFooter();
        }
    }

    /**
     * With no adapter the result is 0, and with a count of zero it is the list's own bottom.
     * Otherwise, with a count of 6 and 2 footers, child 3 is read; if its bottom is 500 and the
     * header is 100 tall, top is 400, and a list bottom of 1200 gives 800. A missing child returns
     * 0.
     */
    protected int getEmptyViewHeight() {
        int top = 0;
        if (getAdapter() != null) {
            if (getAdapter().getCount() != 0) {
                int lastPosition = getAdapter().getCount() - 1 - getFooterViewsCount();
                if (lastPosition < 0) {
                    return 0;
                }
                View lastChild = getChildAt(lastPosition);
                if (lastChild == null) {
                    return 0;
                }
                top = lastChild.getBottom() - headerView.getHeight();
            }
            top = getBottom() - top;
        }
        return top;
    }

    /**
     * The spacer counts as expanded only when its layout height is above zero.
     */
    private boolean isEmptyViewExpanded() {
        boolean isExpanded = false;
        if (emptyView != null) {
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) emptyView
                    .getLayoutParams();
            if (layoutParams.height > 0) {
                isExpanded = true;
            }
        }
        return isExpanded;
    }

    /**
     * Full only when the child at index count - 1, lowered by the header's height, ends below the
     * list's bottom: a bottom of 1300 with a 100 px header gives 1200, and a list bottom of 1100
     * leaves -100, so full. No adapter, a zero count or no such child means not full.
     */
    protected boolean isViewFull() {
        boolean full = false;
        if (getAdapter() != null && getAdapter().getCount() != 0) {
            View lastChild = getChildAt(getAdapter().getCount() - 1);
            LogUtil2.logErrorTag("jdoe","isViewFull getAdapter().getCount():" + getAdapter().getCount());
            if (lastChild != null) {
                int bottom = lastChild.getBottom();
                bottom = bottom - headerView.getHeight();
                LogUtil2.logErrorTag("jdoe","isViewFull lastBottom:" + bottom);
                LogUtil2.logErrorTag("jdoe","isViewFull getBottom():" + getBottom());
                int emptyHeight = getBottom() - bottom;
                LogUtil2.logErrorTag("jdoe","isViewFull emptyHeight:" + emptyHeight);
                if (emptyHeight < 0) {
                    full = true;
                }
            }
        }
        return full;
    }

    public void postRefreshComplete() {
        // Queued with no delay, unlike the no-more-data message.
        handler.sendEmptyMessage(MSG_RESET_STATE);
    }

    private ViewTouchListener touchListener;

    /**
     * The touch listener sees every event before the list handles it, but it cannot consume one.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onViewTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * view touch event
     */
    public void setOnRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    public final void setOnViewTouchListener(ViewTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * Does nothing unless a refresh is running. refreshing is cleared before the header is reset,
     * so resetHeaderHeight does not bail out at a small height, and checkState keeps the callback,
     * which sets header state 3 when the collapse to zero ends. If the header is already at height
     * 0, nothing animates and the callback never runs.
     */
    public void stopRefresh() {
        if (refreshing) {
            // 如果滑单中不处理，
            if (smoothScrolling) {
                completeInScrolling = true;
            }
            LogUtil2.logDebugTag(TAG, "stopRefresh,mCompleteInScrolling="
                    + completeInScrolling);
            refreshing = false;
            headerView.onRefreshComplete();

            resetHeaderHeight(false, true, new ResetCallback() {

                @Override
                public void onFinished() {
                    headerView.setState(3);
                }
            });
        }
    }
    /**
     * Does nothing unless a load is running; otherwise the footer goes back to state 0.
     */
    public void stopLoadMore() {
        if (loading) {
            loading = false;
            LogUtil2.logErrorTag(TAG, "setState 3");
            footerView.setState(0);
        }
    }

    /**
     * Only an outside listener that also implements HeaderScrollListener is told, and it receives
     * this list as the view.
     */
    protected void notifyHeaderScroll() {
		if (scrollListener instanceof HeaderScrollListener) {
			((HeaderScrollListener) scrollListener).onScrolled(this);
		}
    }

    /**
     * delta is already damped and may be negative. The header state is only updated when the shown
     * mode has a header and no refresh or load is running; it depends on whether the header's
     * height is above headerHeight.
     */
    private void updateHeaderHeight(float delta) {
        NeoLog.debug(TAG,"scrollab updateHeaderHeight delta: " + delta);

        int height = (int) delta + headerView.getVisiableHeight();
        headerView.setVisiableHeight(height);
        onHeaderScrolling(height);
        if (currentMode.showHeaderLoadingLayout() && !isRefreshing2()) {
            if (headerView.getHeight() > headerHeight) {
                headerView.setState(1);
            } else {
                headerView.setState(0);
            }
        }
    }

    /**
     * Skipped while the header is null, as it is when initViews failed.
     */
    public void setWifiHint(boolean enable) {
        if (headerView != null) {
            headerView.setNoWifiHint(enable);
        }
    }

    /**
     * Height 0 means nothing to do. At or below the threshold while refreshing, the header stays
     * put; below it without checkState, the collapse runs with no callback. A release above the
     * threshold holds the header at headerHeight only in NORMAL mode with checkLoadMore and a
     * header shown: with headerHeight 100, a release at 160 animates 160 to 100 and then runs the
     * callback. Any earlier animation is stopped first.
     */
    private void resetHeaderHeight(boolean checkLoadMore, boolean checkState, ResetCallback listener) {
        int height = headerView.getVisiableHeight();
        LogUtil2.logDebugTag(TAG, "resetHeaderHeight,height=" + height
                + ";mHeaderViewHeight=" + headerHeight);
        if (height == 0) {
            // not visible.
            return;
        }
        if (height <= headerHeight) {
            if (refreshing) {
                return;
            }
            if (!checkState) {
                listener = null;
            }
            LogUtil2.logDebugTag(TAG, "listener=null");
        }
        int finalHeight = 0;
        if (pullMode != PULL_MODE.HEAD_SCALE && checkLoadMore && height > headerHeight
                && currentMode.showHeaderLoadingLayout()) {
            finalHeight = headerHeight;
        }
        LogUtil2.logErrorTag(TAG, "resetHeaderHeight height:" + height);
        LogUtil2.logErrorTag(TAG, "resetHeaderHeight finalHeight:" + finalHeight);
        smoothScrollTarget = 0;
        if (smoothScrollRunnable != null) {
            smoothScrollRunnable.stop();
        }
        smoothScrollRunnable = new SmoothScrollRunnable(height, finalHeight,
                300, listener);
        post(smoothScrollRunnable);
    }

    /**
     * The footer's bottom margin stores the pull distance: a 30 px upward drag with resistance 2
     * gives delta +15, adding 15 to the margin. A positive margin means state 1 and zero or less
     * means state 0, set only when the footer is shown and nothing is running; the margin is
     * written either way.
     */
    private void updateFooterHeight(float delta) {
        int height = (int) delta + footerView.getBottomMargin();
        LogUtil2.logErrorTag(TAG, "updateFooterHeight delta:" + delta + ";height=" + height);
        if (currentMode.showFooterLoadingLayout() && !isRefreshing2()) {
            if (height > 0) {
                LogUtil2.logErrorTag(TAG, "updateFooterHeight setState STATE_READY");
                footerView.setState(1);
            } else {
                LogUtil2.logErrorTag(TAG, "updateFooterHeight setState STATE_NORMAL");
                footerView.setState(0);
            }
        }
        footerView.setBottomMargin(height);
    }

    /**
     * Only runs when the footer has been pulled, so with a margin of 0 or less the callback never
     * fires. It normally animates back to 0; in footer state 3 with the spacer expanded, it goes
     * to minus the content height, sliding the footer content out of view.
     */
    private void resetFooterHeight(ResetCallback listener) {
        int bottomMargin = footerView.getBottomMargin();
        LogUtil2.logDebugTag(TAG, "resetFooterHeight,bottomMargin=" + bottomMargin);
        if (bottomMargin > 0) {
            int finalHeight = 0;
            if (footerView.getState() == 3
                    && isEmptyViewExpanded()) {
                finalHeight = -footerView.getContentHeight();
            }
            smoothScrollTarget = 1;
            LogUtil2.logDebugTag(TAG, "resetFooterHeight,bottomMargin="
                    + bottomMargin + ";finalMargin=" + finalHeight);
            smoothScrollRunnable = new SmoothScrollRunnable(bottomMargin,
                    finalHeight, 300, listener);
            post(smoothScrollRunnable);
        }
    }

    /**
     * True while either a refresh or a load more is running.
     */
    public boolean isRefreshing2() {
        return refreshing || loading;
    }

    public boolean isReadyForPullDown() {
        return isAtListTop();
    }

    /**
     * A missing or empty adapter counts as the top. Past position 1 it is not; otherwise the first
     * child's top is compared with the list's own top.
     */
    private boolean isAtListTop() {
        Adapter adapter = getAdapter();
        if (null == adapter || adapter.isEmpty()) {
            return true;
        }

        if (getFirstVisiblePosition() > 1) {
            return false;
        }

        View child = getChildAt(0);
        if (null != child) {
            int t = child.getTop();
            int p = getTop();
            return t >= p;
        }
        return false;
    }

    /**
     * Hooks for subclasses: the first runs on each change of the header's visible height, the
     * second after each header animation ends.
     */
    protected void onHeaderScrolling(int visibleHeight) {
        LogUtil2.logDebugTag(TAG, "ct-->stopRefresh xHeaderScrolling !!");
    }

    protected void onHeaderResetComplete() {
        LogUtil2.logDebugTag(TAG, "ct-->stopRefresh xHeaderResetComplete !!");
    }

    /**
     * Resizes the spacer footer added in initViews; no new view is added.
     */
    public void addEmptyFooter(int height) {

        setEmptyViewHeight(height);
    }

    public void removeEmptyFooter() {
        setEmptyViewHeight(0);
    }

    /**
     * The height is written into the spacer's existing layout params and set again so the list
     * lays it out anew; with no spacer, nothing happens.
     */
    private void setEmptyViewHeight(int height) {
        if (emptyView != null) {
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) emptyView
                    .getLayoutParams();
            layoutParams.height = height;
            emptyView.setLayoutParams(layoutParams);
        }

    }

    /**
     * Ignored while a refresh runs. The shown mode becomes PULL_FROM_START, which hides the footer
     * content during the refresh; the header goes to state 2 and the listener is told.
     */
    public void startRefresh() {
        LogUtil2.logDebugTag(TAG, "----startRefresh,mPullRefreshing="
                + refreshing);
        if (!refreshing) {
            setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
            refreshing = true;
            headerView.setState(2);
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    }

    /**
     * A second call while loading returns at once. setCurrentMode(PULL_FROM_END) hides the header
     * container and resets the footer to state 0, and the next line replaces that with state 2.
     */
    protected void startLoadMore() {
        LogUtil2.logErrorTag(TAG, "startLoadMore-->" + loading);
        if (loading) {
            LogUtil2.logErrorTag(TAG, "startLoadMore mPullLoading");
            return;
        }
        loading = true;
        setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_END);
        LogUtil2.logErrorTag(TAG, "startLoadMore setState");
        footerView.setState(2);
        if (refreshListener != null) {
            refreshListener.onLoadMore();
        }
    }

    /**
     * Does nothing while a refresh or load runs. It jumps to the top, opens the header from 0 to
     * headerHeight over 300 ms, and starts the refresh only when the animation ends.
     */
    public void setRefreshing() {
        LogUtil2.logDebugTag(TAG, "setRefreshing,mPullRefreshing ="
                + refreshing + "mPullLoading=" + loading);
        if (isRefreshing2()) {
            return;
        }
        LogUtil2.logDebugTag(TAG, "----setRefreshing");

        setSelection(0);
        smoothScrollTarget = 0;
        smoothScrollRunnable = new SmoothScrollRunnable(0, headerHeight,
                300, new ResetCallback() {

            @Override
            public void onFinished() {
                startRefresh();
            }
        });
        post(smoothScrollRunnable);
    }

    /**
     * totalMoveY is the drag distance from the ACTION_DOWN point, positive downward, reported to
     * the title listener.
     */
    float downRawY = 0, totalMoveY = 0;

    /**
     * The header or footer is adjusted before the superclass runs, so the list also scrolls
     * normally with the same event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Seeds the tracking when the first event seen is not ACTION_DOWN, so the first move gives
        // a delta of 0 instead of a jump.
        if (lastRawY == -1.0f || startRawY == -1.0f) {
            lastRawY = event.getRawY();
            startRawY = lastRawY;
        }
        switch (event.getAction()) {
            // we touched down.
            case MotionEvent.ACTION_DOWN:
                lastRawY = event.getRawY();
                downRawY = event.getRawY();
                break;
            // our finger is still down.
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down since the last event.
                float delta = (event.getRawY() - lastRawY);
                lastRawY = event.getRawY();
                totalMoveY = event.getRawY() - downRawY;
                LogUtil2.logErrorTag(TAG, "onTouchEvent ACTION_MOVE  mHeaderView.getVisibleHeight() = " + headerView.getVisiableHeight() + "     deltaY = " + delta);
                // The header branch applies when the top row is visible and the header is already
                // open or the finger moves down. In BOTH mode an idle list shows the header, but
                // the header only grows while the shown mode is BOTH or PULL_FROM_START.
                if (getFirstVisiblePosition() == 0
                        && (headerView.getVisiableHeight() > 0 || delta > 0)) {
                    if (!isRefreshing2()) {
                        if (mode.equals(PullToRefreshBase.Mode.BOTH)
                                && !currentMode
                                        .equals(PullToRefreshBase.Mode.PULL_FROM_START)) {
                            setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                    LogUtil2.logErrorTag(TAG, "deltay -----------" + delta);
                    if (currentMode == PullToRefreshBase.Mode.BOTH
                            || currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
                        updateHeaderHeight(delta / pullResistance);
                    }
					notifyHeaderScroll();
                } else if (getLastVisiblePosition() == totalItemCount - 1
                        && (footerView.getBottomMargin() > 0 || delta < 0)) {
                    // The footer branch applies when the last item is visible and the footer is
                    // already pulled or the finger moves up; totalItemCount comes from the last
                    // onScroll. The sign is flipped so an upward drag adds to the margin.
                    LogUtil2.logInfoTag(TAG, "onTouchEvent ACTION_MOVE srartLoadMore-->" + System.currentTimeMillis());
                    // last item, already pulled up or want to pull up.
                    if (!isRefreshing2()) {
                        LogUtil2.logInfoTag(TAG, "onTouchEvent srartLoadMore !isRefreshing()");
                        if (mode.equals(PullToRefreshBase.Mode.BOTH)
                                && !currentMode
                                .equals(PullToRefreshBase.Mode.PULL_FROM_END)) {
                            setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                    }

                    updateFooterHeight(-delta / pullResistance);
                }
                NeoLog.debug(TAG, "TiTleScroll/mPullRefreshing " + completeInScrolling + "moveY=="+totalMoveY + "mScrolling=="+smoothScrolling);
                // Drag distance reaches the title listener only while a refresh has ended during
                // an animation.
                if(completeInScrolling && titleScrollListener != null ) {
                    titleScrollListener.onTitleScroll((int)totalMoveY);
                }
                break;
            // Up, cancel and any other action end the gesture. Only lastRawY is reset, which is
            // enough for the seed check above.
            default:
                lastRawY = -1;
                if (getFirstVisiblePosition() == 0) {
                    LogUtil2.logDebugTag(TAG, "onTouch,resetHeaderHeight");
                    // checkLoadMore true and checkState false: a short pull collapses with no
                    // callback. A pull past the threshold holds the header open and then starts a
                    // refresh, unless one is busy or a refresh ended during the animation.
                    resetHeaderHeight(true, false, new ResetCallback() {

                        @Override
                        public void onFinished() {
                            LogUtil2.logDebugTag(TAG, "onTouch,isRefreshing="
                                    + isRefreshing2() + ";mCompleteInScrolling"
                                    + completeInScrolling);
                            if (currentMode
                                    .showHeaderLoadingLayout()
                                    && !isRefreshing2() && !completeInScrolling) {
                                LogUtil2.logDebugTag(TAG, "onTouch,startRefresh");
                                startRefresh();
                            }
                        }

                    });

                } else {
                    // When the top row is not visible, the footer springs back; its callback
                    // starts a load only if the footer is shown, nothing is running and load more
                    // is enabled.
                    LogUtil2.logInfoTag(TAG, "onTouchEvent DEFAULT srartLoadMore-->" + System.currentTimeMillis());
                    // footer
                    resetFooterHeight(new ResetCallback() {

                        @Override
                        public void onFinished() {

                            if (currentMode
                                    .showFooterLoadingLayout()
                                    && !isRefreshing2() && loadMoreEnabled) {
                                startLoadMore();
                            }
                        }
                    });
                }
                break;
        }

        // The superclass can throw IndexOutOfBoundsException; it is thrown again with the header,
        // footer and wrapped counts appended to the message so the mismatch shows in crash logs.
        try {
            return super.onTouchEvent(event);
        } catch (IndexOutOfBoundsException e) {
            String msg = e.getMessage();
            ListAdapter adapter = getAdapter();
            if (null != adapter && adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) adapter;
                ListAdapter wrapAdapter = headerAdapter.getWrappedAdapter();
                msg += "\n headerAdapter count: " + headerAdapter.getCount() + " headers: " + headerAdapter.getHeadersCount() + " footers: " + headerAdapter.getFootersCount();
                msg += "\n wrapAdapter " + headerAdapter.getWrappedAdapter().getClass().getName() + " count, " + wrapAdapter.getCount();
            }
            throw new IndexOutOfBoundsException(msg);
        }
    }

    /**
     * Only stores the listener; the list stays the superclass's real listener and forwards each
     * event to it.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setOnTitleScrollListener(TitleScrollListener l) {
        titleScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that comes to rest near the end starts a load before the outside listener is
        // told.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && shouldLoadMore()) {
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * With totalItemCount 20 and preloadCount 1, the end is reached when last visible + 1 >= 18,
     * that is at position 17 or later.
     */
    private boolean shouldLoadMore() {
        boolean reachTheEnd = getLastVisiblePosition() + 1 >= totalItemCount
                - 1 - preloadCount;
        return loadMoreEnabled
                && reachTheEnd
                && currentMode.showFooterLoadingLayout()
                && !isRefreshing2();
    }

    /**
     * Set on each onScroll and 0 until the first one; the footer branch of onTouchEvent and
     * shouldLoadMore read it.
     */
    private int totalItemCount;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
        // The provider's position is an adapter position, so the header count is added to compare
        // it with list positions: 3 with 1 header gives 4, and with the first visible at 5 the
        // shared video player is released. A row at exactly first + visible count is still kept.
        int playingPos = getPlayingPosition();
        LogUtil2.logErrorTag(TAG, "onScroll" + " playingPos:" + playingPos
                + ";firstVisibleItem:" + firstVisibleItem + ";visibleItemCount;"
                + visibleItemCount + ";headViewCount:" + getHeaderViewsCount());
        if (playingPos >= 0) {
            playingPos += getHeaderViewsCount();
            if (playingPos < firstVisibleItem
                    || playingPos > (firstVisibleItem + visibleItemCount)) {
                VideoPlayer.INSTANCE.release();
            }
        }
    }

    /*
     * The names that the screens call for the state changes above: the end of a refresh or load,
     * the last page, a failed load, a refresh started from code.
     */
    public void onRefreshComplete() {
        // The three names all queue MSG_RESET_STATE, which ends both the refresh and any load and
        // restores the configured mode.
        postRefreshComplete();
    }

    public void hideRefreshing() {
        postRefreshComplete();
    }

    public void finishRefresh() {
        postRefreshComplete();
    }

    public void finishLoadMore() {
        // Calls stopLoadMore directly, so currentMode stays PULL_FROM_END and the header container
        // stays hidden until the mode is applied again or a pull from the top switches it.
        stopLoadMore();
    }

    public void onLoadMoreComplete() {
        stopLoadMore();
    }

    public void setNoMoreData() {
        // All the no-more-data names queue the same delayed message; the narrowed mode lasts until
        // setMode is called again.
        postNoMoreData();
    }

    public void showNoMoreData() {
        postNoMoreData();
    }

    public void showNoMore() {
        postNoMoreData();
    }

    public void onNoMoreData() {
        postNoMoreData();
    }

    public void setNoData() {
        postNoMoreData();
    }

    public void setAllLoaded() {
        postNoMoreData();
    }

    public void setLoadMoreFinished() {
        postNoMoreData();
    }

    public void setLoadComplete() {
        postNoMoreData();
    }

    /** The footer takes pulls again, for a retry after a failed load. */
    public void setLoadReady() {
        // Applying the configured mode again puts the footer back in state 0 with its click
        // handler.
        setCurrentMode(mode);
    }

    /** Pulling at the end stops: fewer rows than a page came. */
    public void hideFooterView() {
        // setMode replaces the configured mode, so later resets keep the footer hidden.
        setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    public View getFooterView() {
        // Returns the loading footer, not the spacer.
        return footerView;
    }

    public void setRefreshListener(RefreshListener listener) {
        setOnRefreshListener(listener);
    }

    public void setOnRefreshLoadListener(RefreshListener listener) {
        setOnRefreshListener(listener);
    }

    /** The footer shows that loading more failed (tap to retry). */
    public void onLoadMoreFailed() {
        // Queued with no delay; loading is cleared and the footer stays in state 4.
        postFooterNoMoreState();
    }

    public void setLoadMoreFailed() {
        postFooterNoMoreState();
    }

    public void showLoadMoreFailed() {
        postFooterNoMoreState();
    }

    public void showLoadFailed() {
        postFooterNoMoreState();
    }

    public void autoRefresh() {
        // These names all run setRefreshing: the header animates open first, and the refresh
        // starts when the animation ends.
        setRefreshing();
    }

    public void refresh() {
        setRefreshing();
    }

    public void startRefreshing() {
        setRefreshing();
    }

    public void showRefreshing() {
        setRefreshing();
    }

    public boolean isRefreshing() {
        // Also true while a load more runs.
        return isRefreshing2();
    }

    public void scrollToTop() {
        // Jumps to the first position at once, with no animation.
        setSelection(0);
    }

    /** Shows the header and footer of the configured mode again, the footer in its normal state. */
    public void resetFooter() {
        setCurrentMode(mode);
    }

    public void resetLoadState() {
        setCurrentMode(mode);
    }

    public void enableLoadMore() {
        // This flag gates the loads started by releasing the footer or by an idle scroll; a tap on
        // the footer calls startLoadMore without checking it.
        loadMoreEnabled = true;
    }

    public void disableLoadMore() {
        loadMoreEnabled = false;
    }

    public void setTopOffset(int offset) {
        // The offset is set as the header's top padding.
        setHeaderPaddingTop(offset);
    }

    /** The bottom bar slides out while the list is pulled up and back in when it is pulled down. */
    public void setBottomView(View bottomView) {
        // The list keeps only one touch listener, so this replaces any set earlier, as
        // setJoinButtonBar does.
        setOnViewTouchListener(new JoinBottomHelper(bottomView));
    }

    public void setJoinButtonBar(JoinButtonBar bar) {
        setOnViewTouchListener(bar);
    }

    /**
     * NORMAL by default; HEAD_SCALE halves headerHeight and makes every release collapse the
     * header to 0.
     */
    protected PULL_MODE pullMode = PULL_MODE.NORMAL;

    /**
     * Animates one value on each frame. The first run only records the start time; each later run
     * maps the elapsed time onto 0 to 1000 and eases it with a DecelerateInterpolator. With 300 ms
     * and 150 ms gone, 500 becomes 0.5, eased to 0.75, so 160 to 100 moves 45 and gives 115.
     */
    final class SmoothScrollRunnable implements Runnable {

        private final int fromY;
        private final long duration;
        private final Interpolator interpolator;
        private final int toY;
        private ResetCallback callback;
        private boolean running = true;
        private long startTime = -1L;
        private int currentY = -1;

        public SmoothScrollRunnable(int fromY, int toY, long duration, ResetCallback listener) {
            this.fromY = fromY;
            this.toY = toY;
            this.interpolator = new DecelerateInterpolator();
            this.duration = duration;
            this.callback = listener;
            LogUtil2.logErrorTag(TAG, "SmoothScrollRunnable mScrollFromY:" + fromY + " | mScrollToY:" + toY);
        }

        @Override
        public void run() {
            // currentY stays -1 after the first run, so unless toY is -1 the runnable posts itself
            // again.
            if (startTime == -1L) {
                startTime = System.currentTimeMillis();
            } else {
                long oneSecond = 1000l;
                long normalizedTime = oneSecond * (System.currentTimeMillis() - startTime) / duration;
                // Clamped to 0..1000, so a late frame lands exactly on toY and ends the animation.
                normalizedTime = Math.max(Math.min(normalizedTime, oneSecond), 0L);

                final int deltaY = Math.round((fromY - toY)
                        * interpolator.getInterpolation(normalizedTime / (float) oneSecond));
                currentY = fromY - deltaY;
                // smoothScrollTarget is read on every frame, so setting it for a new animation
                // also changes what an older one still running would drive.
                if (smoothScrollTarget == 0) {
                    headerView.setVisiableHeight(currentY);
                    onHeaderScrolling(currentY);
                } else {
                    footerView.setBottomMargin(currentY);
                }
                PullToRefreshListView.this.postInvalidate();
				notifyHeaderScroll();
                LogUtil2.logErrorTag(TAG, "SmoothScrollRunnable mCurrentY:" + currentY);
            }
            // The callback runs before completeInScrolling is cleared, so a release callback still
            // sees a refresh that ended during the animation.
            if (running && toY != currentY) {
                android.support.v4.view.ViewCompat.postOnAnimation(PullToRefreshListView.this, this);
                smoothScrolling = true;
            } else {
                LogUtil2.logErrorTag(TAG, "SmoothScrollRunnable mScrollToY == mCurrentY   !!  onSmoothScrollFinished !!!!");
                if (callback != null) {
                    callback.onFinished();
                }
                if (smoothScrollTarget == 0) {
                    onHeaderResetComplete();
                }
                smoothScrolling = false;
                completeInScrolling = false;
            }
        }

        /**
         * Removes the pending frame, so an animation replaced this way never reaches its callback.
         */
        public void stop() {
            LogUtil2.logDebugTag(TAG, "SmoothScrollRunnable     head refresh stopped!!!");
            running = false;
            removeCallbacks(this);
        }

    }

    /**
     * Sets how headerHeight is derived and whether a release can hold the header open.
     */
    protected enum PULL_MODE {
        //正常拉长
        NORMAL,
        //智能拉伸
        HEAD_SCALE
    }

    public interface PullStateListener {

        public void onPullStateChanged(boolean isPullingState);
    }

    /**
     * Implemented by an adapter to give the playing row's adapter position; onScroll acts only on
     * values of 0 or more.
     */
    public interface PlayingPositionProvider {
        int getPlayingPosition2();
    }

    /** Told when a row's video starts (lock) or stops playing. */
    public interface PullLockListener {
        void onLockChanged(boolean lock);
    }

    /** An adapter that puts several records in one row. */
    public interface ColumnCountSource {
        int getColumnCount();

        void setColumnCount(int count);
    }

    /**
     * Registered through setOnScrollListener like any scroll listener; onScrolled also runs on
     * each header move and on each animation frame.
     */
    public interface HeaderScrollListener extends OnScrollListener{
        void onScrolled(View headerView);
    }

    /**
     * Receives the drag distance from the touch-down point, positive downward.
     */
    public interface TitleScrollListener {
        void onTitleScroll(int moveY);
    }

    /**
     * Receives every event that reaches the list's dispatchTouchEvent.
     */
    public interface ViewTouchListener {
        void onViewTouch(MotionEvent event);
    }

    /** Told of a pull from the top and of a load at the end; a screen may take either alone. */
    public interface RefreshListener {
        default void onRefresh() {
        }

        default void onLoadMore() {
        }
    }

    /**
     * Runs once, when an animation stops or reaches its target value.
     */
    interface ResetCallback {
        void onFinished();
    }
}

/*
 * Discovery widget that shows recommended users as a cover-flow ViewPager with a refresh control.
 * It starts hidden. After inflation it sets up the pager, applies CoverFlow and asks CircleService
 * for users; the background task parses the response, and on success the widget swaps in a new
 * adapter and shows itself only if the list is non-empty. While attached to a window it listens
 * for UPDATE_FOLLOWERS broadcasts, copies the follow state into the adapter and rebuilds the
 * pages. Touch handling keeps horizontal drags inside the pager and passes touches on the page
 * container on to it.
 */
package cn.dradaria.neoshare.discovery.gallery;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.gallery.coverflow.CoverFlow;
import cn.dradaria.neoshare.discovery.gallery.model.RecommendUser;
import cn.dradaria.neoshare.discovery.gallery.model.RecommendUserParser;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.List;

public class CardGalleryView extends FrameLayout implements View.OnClickListener {


    private LinearLayout refreshLayout;
    private TextView refreshText;
    private ImageView refreshIcon;

    ViewPager viewPager;
    /**
     * Replaced by a new instance on each successful load; the follow receiver always works on
     * whichever adapter is current at that moment.
     */
    private CardGalleryPagerAdapter adapter;

    public CardGalleryView(Context context) {
        super(context);
        initView();
    }

    public CardGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CardGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CardGalleryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_card_gallery_view, this);
        refreshLayout = (LinearLayout) findViewById(R.id.ll_refresh);
        refreshText = (TextView) findViewById(R.id.tv_refresh);
        refreshIcon = (ImageView) findViewById(R.id.iv_refresh);
        // All three refresh views share onClick, so a tap on any of them starts a reload.
        refreshLayout.setOnClickListener(this);
        refreshText.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        // Stays hidden until a load returns a non-empty list.
        setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        FrameLayout container = (FrameLayout) findViewById(R.id.page_container);
        // Touches on the surrounding container are passed to the pager, so drags outside the
        // pager's own bounds also swipe pages. viewPager is assigned just below, and the listener
        // reads it only when a touch arrives.
        container.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.onTouchEvent(event);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        adapter = new CardGalleryPagerAdapter(getContext());
        viewPager.setAdapter(adapter);
        // Children are not clipped so neighbouring pages can draw outside the pager's bounds, and
        // up to 12 pages on each side stay alive so they can remain visible.
        viewPager.setClipChildren(false);
        viewPager.setOffscreenPageLimit(12);
        CoverFlow.Builder flowBuilder = new CoverFlow.Builder().setViewPager(viewPager).scale().pagerMargin().spaceSize();
        // The CoverFlow object is built only for its effect on the pager; the instance is not
        // kept.
        new CoverFlow(flowBuilder);

        loadRecommendUsers();

        // A non-null followFilter shows that onFinishInflate has run; attach and detach register
        // and unregister only in that case, which keeps the two calls paired.
        followFilter = new IntentFilter();
        followFilter.addAction("UPDATE_FOLLOWERS");
        // Registered on the application context while the view is attached to a window.
    }

    private IntentFilter followFilter;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (followFilter != null) {
            // Registered on the application context rather than an activity, and always undone in
            // onDetachedFromWindow.
            XApplication.getContext().registerReceiver(followReceiver, followFilter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (followFilter != null) {
            XApplication.getContext().unregisterReceiver(followReceiver);
        }
        super.onDetachedFromWindow();
    }
    /**
     * downPoint holds where the current gesture began, and movePoint holds the latest position;
     * their difference decides who handles the drag.
     */
    PointF downPoint = new PointF();
    PointF movePoint = new PointF();

    // Keeps horizontal swipes for the pager by stopping the parent from intercepting them
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {

        movePoint.x = event.getX();
        movePoint.y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = event.getX();
            downPoint.y = event.getY();
            // At the start of each gesture the parent is asked not to intercept, until the
            // direction of movement is known.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float xDirection = movePoint.x - downPoint.x;
            float yDirection = movePoint.y - downPoint.y;
            // Moving from (100,100) to (130,110) gives dx 30 against dy 10, so the parent still
            // may not intercept. Moving to (105,140) gives 5 against 40, so the parent is allowed
            // to take the vertical scroll.
            if (Math.abs(xDirection) > Math.abs(yDirection)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_refresh:
            case R.id.tv_refresh:
            case R.id.iv_refresh:
                Statistics.gallery.onRefreshClick();
                refreshIcon.clearAnimation();
                // The icon keeps rotating until a load succeeds or fails, since both result
                // handlers clear the animation.
                refreshIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_reverse));
                loadRecommendUsers();
                break;
            default:
                break;
        }
    }

    public final void loadRecommendUsers() {
        CircleService.INSTANCE.getRecommendUsers(getContext(), new AsyncLoadTask() {

            @Override
            protected final Object doInBackground(String response) {
                RecommendUserParser parser = new RecommendUserParser();
                parser.parse(response);
                return parser.getUsers();
            }

            @Override
            protected final void handleSuccessResult(Object object, String tip) {
                List<RecommendUser> list = (List<RecommendUser>) object;
                // A null list leaves the current adapter and visibility unchanged, but the
                // spinning icon is still stopped below.
                if (list != null) {
                    AppLog.log("handleSuccessResult", list.size() + " users");
                    // A new adapter is built on each load instead of updating the old one; its
                    // listener is attached after setAdapter, so only follows made on these cards
                    // reach it.
                    adapter = new CardGalleryPagerAdapter(CardGalleryView.this.getContext(), list);
                    viewPager.setAdapter(adapter);
                    adapter.setListener(new CardGalleryPagerAdapter.UserUpdateListener() {
                        @Override
                        public void onUserUpdated(RecommendUser u) {
                            // Scans the pager's live child views and matches them by the displayed
                            // nickname, not by position; any card showing the same nickname gets
                            // restyled. The scan stops at the first child that lacks a name or a
                            // follow button.
                            final int count = viewPager.getChildCount();
                            for (int i = 0; i < count; i++) {
                                View v = viewPager.getChildAt(i);
                                TextView followCount = (TextView) v.findViewById(R.id.tv_followers_count);
                                TextView name = (TextView) v.findViewById(R.id.tv_name);
                                TextView followButton = (TextView) v.findViewById(R.id.bt_follow);
                                if (name == null || followButton == null) {
                                    break;
                                }
                                RecommendUser user = u;
                                if (user.getNickname().equals(name.getText().toString())) {
                                    AppLog.log("handleSuccessResult", "update: " + u.getNickname());
                                    if ("0".equals(u.getRelation())) {
                                        followButton.setText(CardGalleryView.this.getContext().getString(R.string.follow));
                                        followButton.setTextColor(ContextCompat.getColor(CardGalleryView.this.getContext(), R.color.dd191d));
                                        followButton.setBackgroundResource(R.drawable.btn_shape_bg_follow);
                                    } else {
                                        followButton.setText(CardGalleryView.this.getContext().getString(R.string.has_followed));
                                        followButton.setTextColor(ContextCompat.getColor(CardGalleryView.this.getContext(), R.color.white));
                                        followButton.setBackgroundResource(R.drawable.btn_shape_bg_followed);
                                    }
                                    // The fan count is raised to 0 when negative and formatted the
                                    // same way as in the adapter.
                                    followCount.setText(CommonUtils.formatCount(Math.max(u.getFansCount(), 0)) + " " + CardGalleryView.this.getContext().getString(R.string.follow));
                                }
                            }

                        }
                    });
                    // An empty result hides the whole widget, and a non-empty result shows it.
                    if (list.size() == 0) {
                        CardGalleryView.this.setVisibility(GONE);
                    } else {
                        CardGalleryView.this.setVisibility(VISIBLE);
                    }
                }
                refreshIcon.clearAnimation();
            }

            @Override
            protected final void handleFailure() {
                ToastUtil.show(R.string.network_error);
                refreshIcon.clearAnimation();
            }

        });
    }

    /**
     * updateFollowState already notifies the adapter. Setting the adapter again fully rebuilds the
     * pages, but the pager returns to the first page when that happens, so the current position is
     * read first and restored afterwards.
     */
    private BroadcastReceiver followReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.d("onReceive", "onReceive " + intent.getAction());
            if ("UPDATE_FOLLOWERS".equals(intent.getAction())) {
                String userId = intent.getStringExtra("userId");
                boolean followed = intent.getBooleanExtra("followed", false);
                AppLog.log("onReceive", "onReceive userId:" + userId + " followed:" + followed);
                adapter.updateFollowState(userId, followed);
                int currPos = viewPager.getCurrentItem();
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(currPos);
            }
        }
    };
}

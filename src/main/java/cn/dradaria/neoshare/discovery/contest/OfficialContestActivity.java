/*
 * Shows one official contest. The contest comes from the launching intent, either as a serialized
 * ContestDetail under "data" or as JSON under "datajson". It is then reloaded from CircleService,
 * and its cover, counts, description, awards and join state fill the header, while a single-page
 * pager holds the contest's works waterfall. onCreate wires the views and a scroll listener that
 * fades the header as the ScrollableLayout moves, then calls refreshData; a visitor waits on a
 * CircleService listener before the request, and any other user requests at once and gets a
 * rebuilt pager. The request callback owns the loading view transitions and the join bar state,
 * and onClick sends most taps through handleLoginRequired so visitors are routed to login instead.
 */
package cn.dradaria.neoshare.discovery.contest;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.discovery.model.ContestDetailResponse;
import cn.dradaria.neoshare.discovery.model.Label;
import cn.dradaria.neoshare.discovery.label.NeoAwardsPhotosActivity;
import cn.dradaria.neoshare.contest.ContestListActivity;
import cn.dradaria.neoshare.discovery.view.ShareDialog;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ContestServiceListener;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.LogUtil;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.pulltorefresh.JoinButtonBar;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;

/**
 * Acts as its own click, pull-to-refresh and list scroll-direction listener; the scroll-direction
 * callbacks come from the pager's fragment and drive the join bar.
 */
public class OfficialContestActivity extends AbstractActivity implements
        View.OnClickListener, AutoScrollListBaseFragment.ScrollListener,
        PullRefreshLayout.OnRefreshListener {

    static final String TAG = OfficialContestActivity.class.getSimpleName();

    /**
     * Current contest: first taken from the intent, then replaced by the server's copy on each
     * successful load. It stays null if the intent carried neither extra, and then refreshData
     * does nothing.
     */
    private ContestDetail contest;
    /**
     * Set once in onCreate from the intent's contest and used for every request and for the
     * waterfall fragment; it is not updated when contest is replaced.
     */
    private int contestId;
    /**
     * When true, back navigation first starts the main tabs or the login screen, see
     * onBackPressed.
     */
    private boolean fromSplash;
    /**
     * When true, each successful load reports the contest as opened from a notification.
     */
    private boolean fromSysNotification;
    /**
     * Set by retry and pull-to-refresh so the next non-visitor refreshData also refreshes the
     * pager's fragment; cleared once that is done.
     */
    boolean reloadPending = false;

    /**
     * Height reserved for the translucent status bar, or 0 when translucent status is off; it
     * feeds the scroll limits computed in onCreate.
     */
    private int statusBarHeight;

    private View occupyStatusBar;
    private View actionBar;
    public View emptyPostTip;
    View topLayout;
    TextView actionBarName;
    ImageView backButton;
    ImageView shareButton;
    private PullRefreshLayout refreshLayout;
    private ScrollableLayout scrollLayout;
    ImageView coverView;
    ImageView headerAnimCover;
    private ImageView allContestButton;
    private ImageView prizePhoto;
    TextView noSelectionTip;
    View historyMedalLayout;
    private TextView allPicCount;
    private TextView descContent;
    private TextView awardsContent;
    private TextView activityRule;
    private ViewPager viewPager;
    OfficialContestPagerAdapter pagerAdapter;
    private View joinLayout;
    private View joinDisableLayout;
    private JoinButtonBar joinButtonBar;

    LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.activity_official_contest);

        loadingView = (LoadingView) findViewById(R.id.full_loading_view);
        // Retry from the error state shows the spinner again and also forces a pager refresh along
        // with the new request.
        loadingView.setOnRetryClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                loadingView.showLoading();
                reloadPending = true;
                refreshData();
            }
        });
        occupyStatusBar = (View) findViewById(R.id.occupy_status_bar);
        topLayout = findViewById(R.id.top_layout);
        actionBar = (View) findViewById(R.id.actionbar);
        actionBarName = (TextView) findViewById(R.id.tv_actionbar_name);
        backButton = (ImageView) findViewById(R.id.iv_action_back);
        shareButton = (ImageView) findViewById(R.id.iv_action_share);
        refreshLayout = (PullRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        scrollLayout = (ScrollableLayout) findViewById(R.id.scrolllayout);
        coverView = (ImageView) findViewById(R.id.cover_view);
        headerAnimCover = (ImageView) findViewById(R.id.header_anim_cover);
        allContestButton = (ImageView) findViewById(R.id.iv_all_contest);
        prizePhoto = (ImageView) findViewById(R.id.iv_prize_photo);
        noSelectionTip = (TextView) findViewById(R.id.tv_no_selection_tip);
        historyMedalLayout = findViewById(R.id.history_medal_layout);
        allPicCount = (TextView) findViewById(R.id.tv_all_pic_count);
        descContent = (TextView) findViewById(R.id.tv_desc_content);
        awardsContent = (TextView) findViewById(R.id.tv_awards_content);
        activityRule = (TextView) findViewById(R.id.tv_activity_rule);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        joinLayout = (View) findViewById(R.id.layout_join);
        joinDisableLayout = (View) findViewById(R.id.layout_join_disable);
        emptyPostTip = (View) findViewById(R.id.empty_post_tip);

        // All of these views share the one onClick, which switches on the view id.
        refreshLayout.setOnRefreshListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        allContestButton.setOnClickListener(this);
        prizePhoto.setOnClickListener(this);
        noSelectionTip.setOnClickListener(this);
        activityRule.setOnClickListener(this);
        joinLayout.setOnClickListener(this);

        // The adapter exists before the first refreshData; setScrollListener here attaches this
        // activity to the restored fragment or to the adapter's default one.
        pagerAdapter = new OfficialContestPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setScrollListener(this);

        joinButtonBar = new JoinButtonBar(joinLayout);

        // The title starts fully transparent (alpha 0) and is faded in by the scroll listener
        // below.
        actionBarName.setTextColor(Color.argb(0, 26, 9, 9));

        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setStatusBarColor(0);

        // With a translucent status bar, the placeholder view is sized to the status bar height so
        // the content below starts under it.
        if (CommonUtils.isTranslucentStatusEnabled()) {
            occupyStatusBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) occupyStatusBar.getLayoutParams();
            l.height = XApplication.getStatusBarHeight();
            occupyStatusBar.setLayoutParams(l);
            statusBarHeight = XApplication.getStatusBarHeight();
        } else {
            statusBarHeight = 0;
        }

        // Scroll limits in pixels. Example at density 1 with translucent status off:
        // actionBarHeight 44, cover 230, scrollMinHeight 44, scrollMaxHeight 186,
        // actionBarScrollHeight 93.
        int actionBarHeight = CommonUtils.dip2px(getContext(), 44);
        int coverViewHeight = CommonUtils.dip2px(getContext(), 230);

        final int scrollMinHeight = statusBarHeight + actionBarHeight;
        final int scrollMaxHeight = coverViewHeight - statusBarHeight - actionBarHeight;
        final int actionBarScrollHeight = scrollMaxHeight / 2;

        // The header stops scrolling once only the status bar and action bar remain above the
        // pager.
        scrollLayout.setTopOffset(scrollMinHeight);
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollChangedListener() {

            public void onScrollChanged(int y, int maxY) {
                // cover parallax
                LogUtil.d(TAG, "y: " + y + " maxY: " + maxY);
                // Moving the cover by half the scroll distance gives the parallax; y / 2 is
                // integer division.
                coverView.setTranslationY(y / 2);
                // change alpha
                int startChangeColor = (scrollMaxHeight - actionBarScrollHeight);
                float percent = 0.0f;

                // percent stays 0 until y passes the middle of the scroll range, then rises
                // linearly to 1 at scrollMaxHeight. The *1000 before and /1000.0f after the
                // integer division keep three decimals. With the numbers above, y 140 gives
                // (47*1000/93)/1000.0 = 0.505, and y 186 or more gives 1.
                if (y - startChangeColor > 0) {
                    if (scrollMaxHeight - y > 0) {
                        percent = ((y - startChangeColor) * 1000 / actionBarScrollHeight / 1000.0f);
                    } else {
                        percent = 1;
                    }
                }
                LogUtil.d(TAG, "> percent: " + percent);

                // percent scaled to an alpha from 0 to 255, so y 140 whitens the header overlay
                // with alpha 128 and gives the title the same alpha.
                int itmpMaskLayerColor = (int) (percent * 255);
                headerAnimCover.setBackgroundColor(Color.argb(itmpMaskLayerColor, 255,
                        255, 255));

                int tmpColor1 = (int) (percent * 255);
                actionBarName.setTextColor(Color.argb(tmpColor1, 26, 9, 9));

                // historyMedalLayout fades out over the first half of the range. y 46 gives 46/93,
                // about 0.49, so its alpha is about 0.51, and from y 93 on its alpha is 0.
                float historyAndMedalAlpha = 1.0f;
                if (y >= startChangeColor) {
                    historyAndMedalAlpha = 1.0f;
                } else {
                    historyAndMedalAlpha = (float) y / (scrollMaxHeight - actionBarScrollHeight);
                }
                LogUtil.d(TAG, "historyAndMedalAlpha: " + historyAndMedalAlpha);
                historyMedalLayout.setAlpha(1 - historyAndMedalAlpha);

                // The icons switch to the dark set once y passes actionBarScrollHeight, 93 in the
                // example, as the header turns white behind them.
                if (y > actionBarScrollHeight) {
                    shareButton.setImageResource(R.drawable.ic_action_share_dark);
                    backButton.setImageResource(R.drawable.ic_action_back_dark);
                } else {
                    shareButton.setImageResource(R.drawable.profile_share);
                    backButton.setImageResource(R.drawable.white_back);
                }
                // action bar color
                int actionBarColor = Color.alpha(0);
                // The top layout turns opaque white only 5 px past scrollMaxHeight, 191 in the
                // example. Otherwise it gets Color.alpha(0), which is 0, a fully transparent
                // color.
                if (y > scrollMaxHeight + 5) {
                    actionBarColor = Color.WHITE;
                    topLayout.setBackgroundColor(actionBarColor);
                } else {
                    actionBarColor = Color.alpha(0);
                    topLayout.setBackgroundColor(actionBarColor);
                }
                // Back at the very top, the pager's list is scrolled to its top too.
                if (y == 0) {
                    pagerAdapter.resetScroll();
                }

            }
        });


        // A serialized ContestDetail under "data" takes precedence; the "datajson" string is
        // parsed only when that extra is absent, and an empty string leaves contest null.
        Serializable jsonObj= getIntent().getSerializableExtra("data");
        fromSplash = getIntent().getBooleanExtra("from_splash", false);
        fromSysNotification = getIntent().getBooleanExtra("from_sys_notification", false);

        if (jsonObj != null) {
        	contest = (ContestDetail)jsonObj;
        } else {
            String contestData = getIntent().getStringExtra("datajson");
            if (!TextUtils.isEmpty(contestData)) {
            	contest = new ContestDetail();
                contest.parse(contestData);
            }
        }

        if (contest != null) {
        	contestId = contest.getId();
        }

        // The loader stays visible until requestContestInfo's callback shows content or an error.
        loadingView.showLoading();
        refreshData();
    }

    /**
     * Starts a contest reload and returns at once when there is no contest. Visitors register a
     * CircleService listener and request only after its onSuccess, and their pager is left as it
     * is. Other users request immediately and get a fresh waterfall fragment for contestId.
     */
    void refreshData() {
        if (contest == null) {
            return;
        }
        if (LoginHelper.isVisitor(this)) {
            CircleService.INSTANCE.addServiceListener(new ContestServiceListener() {
				@Override
				public void onSuccess() {
					requestContestInfo();
				}
				@Override
				public void onError() {
					ToastUtil.show(R.string.network_error);
					loadingView.showError(R.string.network_error);
				}
			});
        } else {
        	requestContestInfo();
            // The new fragment is handed to the adapter and the adapter is set on the pager again.
            // reloadPending then refreshes whatever fragment the adapter finds under its pager
            // tag.
            pagerAdapter.setCurrentFragment(ContestWaterfallFragment.newInstance(contestId, 9));
            viewPager.setAdapter(pagerAdapter);
            if (reloadPending) {
                pagerAdapter.refresh();
                reloadPending = false;
            }
            // The ScrollableLayout must be told which child scrolls; getScrollable returns null if
            // the pager has not yet added its page.
            scrollLayout.getHelper().setCurrentScrollable(pagerAdapter.getScrollable(viewPager.getCurrentItem()));
        }
    }

    /**
     * Requests the contest under contestId. The response is parsed off the UI thread in
     * doInBackground and applied in onPostExecute, which returns early once the activity is
     * finishing so no views are touched after that.
     */
    private void requestContestInfo() {
        CircleService.INSTANCE.requestTagInfo(contestId, "request_tag_info", new AsyncLoadTask() {
			@Override
			protected Object doInBackground(String info) {
				AppLog.d(TAG, "getTagInfoData parsingBackground" + info);
				
				ContestDetailResponse response = new ContestDetailResponse();
				response.parse(info);
				return response;
			}

			@Override
			protected void onPostExecute(Object result, String string) {
				ContestDetailResponse response = (ContestDetailResponse)result;
				if (isFinishing()) {
	                return;
	            }
				// Stops the pull-to-refresh spinner whatever the outcome.
				refreshLayout.setRefreshing(false);
				// Code 1 is success: the payload's contestDetail replaces the current contest, and
				// an empty cover URL leaves the previous cover image in place.
				if (response.getCode() == 1) {
					ContestDetailResponse data = (ContestDetailResponse)response.getResult().getData();
					contest = data.contestDetail;
					if (!TextUtils.isEmpty(contest.getCoverUrl())) {
						ImageLoaderHolder.getInstance().displayImage(contest.getCoverUrl(), coverView,
								new DisplayImageOptions.Builder()
								.c(R.drawable.default_pic)
								.b(R.drawable.default_pic).a().b().f()
								.bitmapConfig(Bitmap.Config.RGB_565).e().build());
					}

					actionBar.setVisibility(View.VISIBLE);
					allPicCount.setText(Html.fromHtml(getString(R.string.contest_works_count_formatter, contest.getWorksCount())));
					descContent.setText(contest.getDescription());
					awardsContent.setText(contest.getAwards());
					actionBarName.setText(contest.getName());
					// "enable" shows the join bar. "expire" keeps the bar only for CONTEST types,
					// showing the disabled layout and answering join taps with a contest-ended
					// toast. Any other value dismisses the bar.
					String canJoin = contest.getJoinStatus();
					AppLog.d("setJoinButtonBar canJoin:" + canJoin);
					if ("enable".equals(canJoin)) {
						joinButtonBar.show();
					} else if ("expire".equals(canJoin)) {
						if (contest.getType()==Label.ActivityType.CONTEST) { // 参赛投票
							joinDisableLayout.setVisibility(View.VISIBLE);
							// This listener replaces the activity as joinLayout's click handler,
							// so later join taps on this screen no longer reach the image
							// selection branch of onClick.
							joinLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(!handleLoginRequired()){
										ToastUtil.show(R.string.contest_has_ended);
									}
								}
							});
							joinButtonBar.show();
						} else {
							joinButtonBar.dismiss();
							
						}
					} else {
						joinButtonBar.dismiss();
					}
					if (contest!=null) {
						// emptyPostTip is shown only when the works count is 0.
						if (contest.getWorksCount()==0) {
							emptyPostTip.setVisibility(View.VISIBLE);
						} else {
							emptyPostTip.setVisibility(View.GONE);
						}
					}
					// Content replaces the full-screen loader only while the loader is visible, so
					// a pull-to-refresh leaves the layout as it is.
					if (loadingView.getVisibility() == View.VISIBLE) {
                        loadingView.showContent();
                    }
					if (fromSysNotification) {
						Statistics.NOTIFICATION.onContestOpened(contest.getName());
					}
				} else if ("1001".equals(response.getErrorCode())) {
                	CommonUtils.requestAction(getContext(), "request_active");
                	if (loadingView.getVisibility() == View.VISIBLE) {
                    	loadingView.showError(R.string.detail_network_error);
                    }
				} else {
					ToastUtil.show(R.string.network_error);
					if (loadingView.getVisibility() == View.VISIBLE) {
						loadingView.showError(R.string.network_error);
					}
				} 
			}
			@Override
			protected void onError() {
				// Transport failures also stop refreshing; the visible loader shows the network
				// error when no network is available, otherwise the detail error.
				if (isFinishing()) {
	                return;
	            }
				refreshLayout.setRefreshing(false);
				if (loadingView.getVisibility() == View.VISIBLE) {
					if (!NetworkUtils.isNetworkAvailable())
						loadingView.showError(R.string.network_error);
					else
						loadingView.showError(R.string.detail_network_error);
				}
			}
		});
    }

    /**
     * Most branches act only when handleLoginRequired returns false, so visitors are sent to login
     * instead; the all-contests and join taps record their tracking event before that check.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_action_back :
                if (!handleLoginRequired()) {
                    onBackPressed();
                }
                break;
            case R.id.iv_all_contest: {
            	UmengEventTracker.DiscoveryHotEvents.photocontestClick();
                if (!handleLoginRequired()) {
                    Intent intent = new Intent(getContext(), ContestListActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.iv_prize_photo: {
                if (!handleLoginRequired()) {
                    Statistics.CONTEST.onPrizePhotoClick();
                    // A prized contest opens the awards gallery. Otherwise the no-selection tip
                    // appears, is faded out over 800 ms starting 3000 ms later, and is hidden when
                    // the fade ends. The GONE check keeps a second tap from queueing another fade
                    // while the tip is showing.
                    boolean hasPrized = contest.isPrized();
                    if (hasPrized) {
                        Intent intent = new Intent();
                        intent.putExtra("action_id", contest.getId());
                        intent.putExtra("action_name", contest.getName());
                        intent.putExtra("type", "activity");
                        intent.setClass(mContext, NeoAwardsPhotosActivity.class);
                        startActivity(intent);
                    } else {
                        if (noSelectionTip.getVisibility() == View.GONE) {
                        	noSelectionTip.clearAnimation();
                            noSelectionTip.setVisibility(View.VISIBLE);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation arg0) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation arg0) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation arg0) {
                                        	noSelectionTip.setVisibility(View.GONE);
                                        }
                                    });
                                    alphaAnimation.setDuration(800);
                                    noSelectionTip.startAnimation(alphaAnimation);
                                }
                            }, 3000);
                        }
                    }
                }
                break;
            }
            case R.id.tv_activity_rule: {
                if (!handleLoginRequired()) {
                    // A rule URL that CommonUtils.parseFeedId maps to a positive id opens that
                    // feed natively; any other URL opens in the web view, and an empty URL does
                    // nothing.
                    String url = contest.getRuleUrl();
                    if (!TextUtils.isEmpty(url)) {
                        int feedId = CommonUtils.parseFeedId(url);
                        Intent intent = new Intent();
                        if (feedId > 0) {
                            intent.putExtra("feed_id", "" + feedId);
                            intent.setClass(mContext, FeedDetailActivity.class);
                        } else {
                            intent.putExtra("url", url);
                            intent.setClass(mContext, WebviewActivity.class);
                        }
                        UmengEventTracker.PhotographyEvents.seeRule();
                        startActivity(intent);
                    }
                }
                break;
            }
            case R.id.layout_join: {
            	// Opens image selection with this contest as the label, passing the id as a
            	// string.
            	if (contest.getType() == Label.ActivityType.CONTEST) {
            		UmengEventTracker.PhotographyEvents.joinContest(); // 参加活动
            	}
                if (!handleLoginRequired()) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), ImageSelectionActivity.class);
                    intent.putExtra("label_id", "" + contest.getId());
                    intent.putExtra("label_name", contest.getName());
                    intent.putExtra("label_type", contest.getLabelType());
                    startActivity(intent);
                }
                break;
            }
            case R.id.iv_action_share:
            	if (!handleLoginRequired()) {
            		// Only CONTEST types are shared; the share URL is carried in ForwardInfo
            		// through setName.
            		if (contest!=null) {
            			Label.ActivityType type = contest.getType();
            			if (type==Label.ActivityType.CONTEST) {
							ForwardInfo forwardInfo = new ForwardInfo();
							String name = getResources().getString(R.string.contest_share_title, contest.getName());
							forwardInfo.setText(name);
							String img = contest.getCoverUrl();
							forwardInfo.setImageUrl(img);
							String url = contest.getShareUrl();
							forwardInfo.setName(url);
							ShareDialog mShareDialog = new ShareDialog(this, forwardInfo);
							mShareDialog.show(v);
						}
					}
				}
            	break;
            default :
                break;

        }
    }

    /**
     * Returns true and starts the login flow when the user is a visitor; callers go on only when
     * it returns false.
     */
    boolean handleLoginRequired() {
        boolean result = LoginHelper.isVisitor(XApplication.getContext());
        if (result) {
            CommonUtils.startLogin(this);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // When opened from the splash screen, the main tabs (logged in) or the login screen is
        // started before this activity finishes.
        if (fromSplash) {
            if (LoginHelper.isLoggedIn(this)) {
                startActivity(new Intent(this, FragmentTabsActivity.class));
            } else {
                startActivity(new Intent(this, NubiaLoginActivity.class));
            }
        }
        super.onBackPressed();
    }

    /**
     * Pull-to-refresh reloads the contest and, for non-visitors, the pager's fragment as well.
     */
    @Override
    public void onRefresh() {
        reloadPending = true;
        refreshData();
    }

	/**
	 * Scroll-direction callbacks from the waterfall fragment: scrolling up shows the join bar,
	 * scrolling down hides it.
	 */
	@Override
	public void onScrolledUp() {
		AppLog.d(TAG, "OnScrollDirectionListener up");
		this.joinButtonBar.show();
		
	}

	@Override
	public void onScrolledDown() {
		AppLog.d(TAG, "OnScrollDirectionListener down");
		this.joinButtonBar.hide();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK with request code 32973 is handled. The login manager gets the result
        // first, then the share helper's SSO handler if one exists.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 32973 :
                    LoginManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                    if (ShareHelper.getInstance() != null && ShareHelper.getInstance().getSsoHandler() != null) {
                        ShareHelper.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
                    }
                    break;
                default :
                    break;
            }
        }
    }
}

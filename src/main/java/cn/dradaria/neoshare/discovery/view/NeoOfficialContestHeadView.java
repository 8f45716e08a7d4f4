/*
 * Builds the header shown above a contest's photo list. bind must run first: it looks up the child
 * views, stores the activity, the contest and the height range, and sizes the header. setContest
 * later fills in the cover, works count, description and awards. While the list scrolls, the host
 * drives the header through setScrollOffset, setHeadScale, getTabY and getBaseHeight, and
 * setCollapsed switches the contest panel between a short and a tall state. Every click goes to
 * onClick, whose branches each run the login check before opening anything, and a private Handler
 * hides the "no selection" tip three seconds after it appears.
 */
package cn.dradaria.neoshare.discovery.view;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.discovery.model.ContestTypes;
import cn.dradaria.neoshare.discovery.model.ContestInfo;
import cn.dradaria.neoshare.discovery.label.NeoAwardsPhotosActivity;
import cn.dradaria.neoshare.contest.ContestListActivity;
import cn.dradaria.neoshare.stats.StatsReporter;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHelper;
import cn.dradaria.neoshare.view.pulltorefresh.VPListViewHeader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

@Deprecated
public class NeoOfficialContestHeadView extends VPListViewHeader implements VPListViewHeader.OnHeadClickListener {

    /**
     * context comes from the constructor and is used for intents and strings. activity is set only
     * by bind and is needed to start activities, show the login prompt and convert dp sizes, so it
     * stays null until bind runs.
     */
    private Context context;
    private Activity activity;

    /**
     * These are pixel heights, truncated from the floats given to bind. endHeight becomes this
     * header's own layout height, while startHeight is only copied into baseHeight, which
     * getBaseHeight reports.
     */
    private int startHeight;
    private int endHeight;
    private int baseHeight;
    private int screenWidth;
    private TextView awardsText;
    private TextView picCountText;
    private TextView descText;
    private LinearLayout contestLayout;
    private FrameLayout firstLayout;

    private TextView ruleText;
    private ImageView prizePhoto;

    private ImageView shareButton;
    private TextView noSelectionTip;
    /**
     * The kind is captured from the contest in bind and setContest does not refresh it, so the
     * share button follows the contest that was first bound.
     */
    private ContestTypes.Kind contestType;
    private ImageView bgImage;

    private View headBarRoot;
    private View backButton;
    private View allContestButton;
    private ContestInfo contestInfo;
    /**
     * Chooses which dimension resource updateLayout uses for the contest panel. Only setCollapsed
     * writes it.
     */
    private boolean collapsed = false;


    public NeoOfficialContestHeadView(Context context) {
        super(context);
        init(context);
    }

    public NeoOfficialContestHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NeoOfficialContestHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The contest layout is inflated with attachToRoot true, so findViewById on this view finds
     * its children. screenWidth is read once here and later fixes the header width in
     * setHeadScale.
     */
    private void init(Context context) {
        this.context = context;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        LayoutInflater.from(context).inflate(R.layout.neo_label_contest_headview, this, true);
    }

    /**
     * Registers this view as the click listener of its children and pushes the back and share
     * buttons below the status bar when the bar is immersive. It ends with updateLayout, which
     * needs a non-null contest and existing layout params on this view.
     */
    public final void bind(Activity activity, ContestInfo contest, float startHeight, float endHeight) {
        this.activity = activity;
        this.contestInfo = contest;
        this.startHeight = (int) startHeight;
        this.endHeight = (int) endHeight;
        this.baseHeight = this.startHeight;
        this.contestType = contestInfo.getKind();
        headBarRoot = this.findViewById(R.id.head_bar_root);
        bgImage = (ImageView) this.findViewById(R.id.iv_head_bg);

        backButton = this.findViewById(R.id.iv_back);
        registerClickView(backButton, this);
        if (AppUtils.isImmersiveStatusBar()) {
            RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
            lp0.setMargins(0, XApplication.getStatusBarHeight(), 0, 0);
        }

        allContestButton = this.findViewById(R.id.iv_all_contest);
        registerClickView(allContestButton, this);

        picCountText = (TextView) this.findViewById(R.id.tv_all_pic_count);
        descText = (TextView) this.findViewById(R.id.tv_desc_content);
        awardsText = (TextView) this.findViewById(R.id.tv_awards_content);

        registerClickView(backButton, this);

        firstLayout = (FrameLayout) findViewById(R.id.first_layout);
        contestLayout = (LinearLayout) findViewById(R.id.ll_contest_layout);
        ruleText = (TextView) findViewById(R.id.tv_activity_rule);
        prizePhoto = (ImageView) findViewById(R.id.iv_prize_photo);
        shareButton = (ImageView) findViewById(R.id.iv_share_to);
        if (AppUtils.isImmersiveStatusBar()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
            lp.setMargins(0, XApplication.getStatusBarHeight(), 0, 0);
        }
        noSelectionTip = (TextView) findViewById(R.id.tv_no_selection_tip);

        registerClickView(ruleText, this);
        registerClickView(prizePhoto, this);
        registerClickView(shareButton, this);

        updateLayout();
    }

    /**
     * Collapsed gives the panel 96 dp with all its children gone; expanded gives it 220 dp with
     * all its children visible. firstLayout gets a bottom margin of the same size in each state.
     * The flag is only recorded for later layout passes; updateLayout is not called here.
     */
    public final void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;

        if (collapsed) {
            for (int i = 0; i < contestLayout.getChildCount(); i++) {
                contestLayout.getChildAt(i).setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams lp = contestLayout.getLayoutParams();
            lp.height = AppUtils.dip2px(activity, 96f);
            contestLayout.setLayoutParams(lp);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) firstLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, AppUtils.dip2px(activity, 96f));
            firstLayout.setLayoutParams(layoutParams);
        } else {
            for (int i = 0; i < contestLayout.getChildCount(); i++) {
                contestLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams lp = contestLayout.getLayoutParams();
            lp.height = AppUtils.dip2px(activity, 220f);
            contestLayout.setLayoutParams(lp);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) firstLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, AppUtils.dip2px(activity, 220f));
            firstLayout.setLayoutParams(layoutParams);
        }

    }

    /**
     * Resets baseHeight to the new start height, then resizes through updateLayout, so a contest
     * must already be bound.
     */
    public final void setHeightRange(int startHeight, int endHeight) {
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        this.baseHeight = this.startHeight;
        updateLayout();
    }

    /**
     * Reloads the cover, sets this header's height to endHeight, and sizes the contest panel from
     * a dimension resource minus one pixel, picked by the collapsed flag. The panel's params are
     * cast to FrameLayout params, so its parent must be a FrameLayout.
     */
    private void updateLayout() {
        loadCover();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = endHeight;
        setLayoutParams(layoutParams);
        contestLayout.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contestLayout.getLayoutParams();

        if (collapsed) {
            params.height = (int) (getResources().getDimension(R.dimen.action_menu_radius) - 1);
        } else {
            params.height = (int) (getResources().getDimension(R.dimen.dimen_660) - 1);
        }

        contestLayout.setLayoutParams(params);
        contestLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the contest and refreshes the cover and the texts. The works count goes through an
     * HTML string resource, so any markup in that resource is rendered. contestType keeps its
     * value from bind.
     */
    public final void setContest(ContestInfo contest) {
        this.contestInfo = contest;
        loadCover();
        context.getString(R.string.contest_post_num_new, "" + contestInfo.getWorksCount());
        picCountText.setText(Html.fromHtml(activity.getString(R.string.contest_works_count_formatter, contestInfo.getWorksCount())));
        descText.setText(contest.getDescription());
        awardsText.setText(contest.getAwards());
    }

    /**
     * A null or empty cover URL skips loading and leaves whatever bgImage already shows. Otherwise
     * the image loader fills bgImage, with the default_pic drawable passed to the options and
     * bitmaps decoded as RGB_565, which takes two bytes per pixel instead of four.
     */
    private void loadCover() {
        String coverUrl = contestInfo.getCoverUrl();
        DebugLog.debug("ct-->loadCover  coverUrl : " + coverUrl);
        if (!TextUtils.isEmpty(coverUrl)) {
            ImageLoaderHelper.getInstance().displayImage(contestInfo.getCoverUrl(), bgImage, new DisplayImageOptions.Builder().c(R.drawable.default_pic).b(R.drawable.default_pic).a().b().d().bitmapConfig(Bitmap.Config.RGB_565).c()
                    .build());
        }
    }

    /**
     * Dispatches by view id. Each branch returns early when needLogin reports that login is
     * required. The all-contest branch records its tracking event before that check; the prize
     * branch reports its stat after it.
     */
    @Override
    public final void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_activity_rule) {
            if (needLogin()) {
                return;
            }
            String url = contestInfo.getRuleUrl();
            if (!TextUtils.isEmpty(url)) {
                // A rule URL that parseFeedId resolves to a positive id opens the feed detail
                // screen with the id as a string, so 42 becomes "42". Any other URL opens in the
                // web view.
                int feedId = AppUtils.parseFeedId(url);
                Intent intent = new Intent();
                if (feedId > 0) {
                    intent.putExtra("feed_id", feedId + "");
                    intent.setClass(context, FeedDetailActivity.class);
                } else {
                    intent.putExtra("url", url);
                    intent.setClass(context, WebviewActivity.class);
                }
                activity.startActivity(intent);
            }
        } else if (i == R.id.iv_prize_photo) {
            if (needLogin()) {
                return;
            }
            StatsReporter.reportPrizePhotoClick();
            if (contestInfo.hasAwardPhotos()) {
                Intent intent = new Intent();
                intent.putExtra("action_id", contestInfo.getActionId());
                intent.putExtra("action_name", contestInfo.getName());
                intent.putExtra("type", "activity");
                intent.setClass(context, NeoAwardsPhotosActivity.class);
                activity.startActivity(intent);
            } else {
                // The tip is shown only while it is fully hidden, so repeated taps during the
                // three-second wait or the fade queue no extra messages. clearAnimation drops any
                // animation left on the view before it reappears.
                if (noSelectionTip.getVisibility() == View.GONE) {
                    noSelectionTip.clearAnimation();
                    noSelectionTip.setVisibility(View.VISIBLE);
                    messageHandler.sendEmptyMessageDelayed(1111, 3000);
                }
            }
        } else if (i == R.id.iv_share_to) {
            if (needLogin()) {
                return;
            }
            if (contestInfo != null) {
                // Only the CONTEST kind can be shared. The dialog gets a promotional text built
                // around the contest name, the cover as its image and the share URL as its target,
                // and it receives the tapped view.
                if (contestType == ContestTypes.Kind.CONTEST) {
                    ForwardInfo forwardInfo = new ForwardInfo();
                    forwardInfo.setText("视界“" + contestInfo.getName() + "”主题大赛好赞！奖品多多，快来围观！");
                    forwardInfo.setImageUrl(contestInfo.getCoverUrl());
                    forwardInfo.setTargetUrl(contestInfo.getShareUrl());
                    new ShareDialog(activity, forwardInfo).show(v);
                }
            }
        } else if (i == R.id.iv_all_contest) {
            UmengEventTracker.DiscoveryHotEvents.photocontestClick();
            boolean login = needLogin();
            if (login) {
                return;
            }
            Intent intent = new Intent(activity, ContestListActivity.class);
            activity.startActivity(intent);
        } else if (i == R.id.iv_back) {
            boolean login = needLogin();
            if (login) {
                return;
            }
            activity.onBackPressed();
        }
    }

    /**
     * Returns true when login is required and, in that case, has already shown the prompt, so
     * callers only need to return.
     */
    private boolean needLogin() {
        boolean needLogin = LoginUtils.isLoginRequired(XApplication.getContext());
        if (needLogin) {
            AppUtils.showLoginPrompt(activity);
        }
        return needLogin;
    }

    /**
     * Scrolls this view's content rather than moving the view, shifting the header's children by
     * offset pixels.
     */
    public final void setScrollOffset(int offset) {
        setScrollY(offset);
    }

    /**
     * Stretches the header for a pull-down: height is endHeight plus addY, with negative values
     * clamped to zero, and width is the screen width. With endHeight 600, addY 80 gives 680 and
     * addY -30 gives 600. New params are created only when none exist.
     */
    public final void setHeadScale(int addY) {
        DebugLog.debug("onScroll HEAD setHeadScale    addY : " + addY);
        if (addY < 0) {
            addY = 0;
        }
        int width = screenWidth;
        int height = endHeight + addY;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        this.setLayoutParams(lp);
    }

    public static void reset() {
    }

    /**
     * Returns the head bar's top edge in screen coordinates, taken from index 1 of
     * getLocationOnScreen.
     */
    public final int getTabY() {
        int[] location = new int[2];
        headBarRoot.getLocationOnScreen(location);
        DebugLog.debug("onScroll getTabY HEAD head_bar    addY : " + location[1]);
        return location[1];
    }

    public final int getBaseHeight() {
        return baseHeight;
    }

    // Fades out and hides the "no selection" tip
    Handler messageHandler = new Handler() {
        // A Handler built without a looper uses the looper of the thread that constructed this
        // view, so noSelectionTip is touched on that thread.
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 1111:
                // Message 1111 arrives 3000 ms after the tip appears and fades it from opaque to
                // transparent over 800 ms. The tip is set GONE only when the fade ends, which lets
                // the next prize tap show it again.
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        noSelectionTip.setVisibility(View.GONE);
                    }
                });
                animation.setDuration(800);
                noSelectionTip.startAnimation(animation);

                break;
            default:
                break;
            }
        }
    };
}

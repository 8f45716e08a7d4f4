/*
 * Shows a dialog fragment over a feed with share targets (NeoShare, Weibo, QQ, WeChat session and
 * timeline) and management actions: copy link, edit, delete, report, private message, remove from
 * circle, and pin or unpin to the home page. The sourceFrom and showType arguments decide which
 * actions are visible. Shares run in one of two modes. Link mode passes a ForwardInfo built from
 * the feed to the platform helpers. Image-card mode captures a layout into a bitmap; that layout
 * holds the cover or photo grid, avatar, nickname, title and a QR code. A worker thread writes the
 * bitmap to a temp PNG, and a main-thread Handler routes the path to the chosen target. The
 * capture waits for a one-second polling loop to find the images loaded. Most actions finish in
 * dismissMoreMenu, which animates the panel out and dismisses when the backdrop fade ends.
 */
package cn.dradaria.neoshare.feed.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.presenter.FeedToTopContract;
import cn.dradaria.neoshare.feed.presenter.FeedToTopPresenter;
import cn.dradaria.neoshare.feed.view.ForwardEditActivity;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.photo.CirclePostRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.FansAndFollowersActivity;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.ShareActivity;
import cn.dradaria.neoshare.sharesdk.WeChatShareHelper;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils2;
import cn.dradaria.neoshare.utils.MentionJsonUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.PackageUtils2;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.ChoosePopupWindow;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.widget.FeedCoverView;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A feed share dialog to host all the feed share operations.
 */
@Instrumented
public class FeedShareDialog extends DialogFragment implements View.OnClickListener,
        FeedToTopContract.FeedToTopViewApi {

    /**
     * Used both as the log tag and as the fragment tag, so showDialog can find an instance this
     * class already added.
     */
    private static final String TAG = FeedShareDialog.class.getSimpleName();
    // various arguments
    private Feed feed;
    /**
     * 0, 1 and 3 get the full share panel; 2 gets a reduced link-only panel. It also picks the
     * tracking source and whether the host activity is finished after a delete or a removal (value
     * 1).
     */
    private int sourceFrom;
    /**
     * With sourceFrom 0, 1 or 3, a value of 1 shows the owner and management menu and forces link
     * mode; any other value shows the image-card/link switch instead.
     */
    private int showType;
    private CircleTopicItem topicItem;
    /**
     * Built from the feed in onCreate. onClick refuses every action while this is null, and the
     * link-mode shares, copy link, report and delete all read their ids and URL from it.
     */
    private ForwardInfo forwardInfo;

    // views
    private Activity activity;
    private View rootView;
    private LinearLayout contentLayout;
    private TextView shareTitleView;
    private LinearLayout switchLayout;
    private LinearLayout imageCardLayout;
    private LinearLayout linkLayout;
    private TextView imageCardText;
    private ImageView imageCardView;
    private FeedCoverView linkCoverView;
    private CustomTextView linkContentView;
    private TextView saveButton;
    private View neoShareView;
    private View sinaView;
    private View qqView;
    private View weChatFriendView;
    private View weChatView;
    private View copyLinkView;
    private View modifyFeedView;
    private View deleteView;
    private View reportView;
    private View privateMessageView;
    private View removeFromCircleView;
    private View closeView;
    private TextView homeToTopView;
    private View moreView;
    private View shareView;
    /**
     * Created in bindViews rather than received through setPresenter; its results come back
     * through showToTopResult.
     */
    private FeedToTopContract.FeedToTopPresenterApi presenter;
    /**
     * Read from preferences once in bindViews, and only when the current user owns the feed. It
     * decides whether a home_to_top click pins (after a confirmation) or unpins (immediately).
     */
    private boolean isToTop;

    // for image card
    private View iCardView;
    /**
     * Back arrow inside the image-card preview; clicking it slides the preview out without
     * dismissing the dialog.
     */
    private ImageView cardBackView;
    private ImageView singleCoverView;
    /**
     * Grid used for feeds with more than one photo. Its hasAllItemsLoaded result gates the card
     * capture in multi mode.
     */
    private FeedDisplayer feedDisplayer;
    /**
     * The view tree that BitmapUtil.captureView turns into cardBitmap; everything drawn inside it
     * ends up in the shared image.
     */
    private View generateLayout;
    private ImageView avatarView;
    private ImageView qrCodeView;
    private TextView nicknameView;
    private CustomTextView feedTitleView;
    /**
     * Single/multi switch, shown only when the feed has more than one photo.
     */
    private View modeChangeLayout;
    private TextView singleModeView;
    private TextView multiModeView;

    /**
     * QQ client, used only for image-card QQ shares; link-mode QQ sharing goes through
     * ShareActivity instead.
     */
    private Tencent tencent;
    private IWeiboShareAPI weiboApi;
    /**
     * Computed once in populateContent from the device height minus fixed dp margins. It caps the
     * single cover height in calcCoverHeight.
     */
    private int singlePhotoMaxHeight;
    /**
     * Same as singlePhotoMaxHeight but with an extra 105dp subtracted; it is computed alongside it
     * in populateContent.
     */
    private int multiPhotoMaxHeight;

    /**
     * Maps a cover URL to its load outcome. Absent means still loading, false means the load
     * failed, and true means a non-null bitmap arrived. isCardReady reads it in single mode.
     */
    private Map<String, Boolean> loadedImages;
    /**
     * The latest captured card. It is set to null whenever the single/multi mode changes, so
     * saveAndShareCard refuses to share a stale card until the next capture.
     */
    private Bitmap cardBitmap;

    private final int imageCardMode = 1;
    private final int linkMode = 0;
    /**
     * Starts in link mode; setShareMode is the only place that changes it, and each share branch
     * in onClick checks it.
     */
    private int currentMode = linkMode;
    /**
     * Count of card writes in flight. It rises before the worker thread starts and falls when the
     * saveImageWhat message is handled; any positive value makes saveAndShareCard drop new
     * requests.
     */
    private int runningCount = 0;

    private final int refreshWhat = 101;
    private final int saveImageWhat = 102;
    /**
     * Delay between readiness polls and before the first poll after the content is built or the
     * mode changes.
     */
    private final int refreshDelayMillis = 1000;

    /**
     * Reuses a dialog already registered under TAG and only builds a new one when none is found.
     * Both paths go through the overridden show, which removes the fragment before adding it
     * again.
     */
    public static void showDialog(FragmentManager fragmentManager, Feed feed, int sourceFrom,
            CircleTopicItem item, int showType) {
        FeedShareDialog feedShareDialog =
                (FeedShareDialog) fragmentManager.findFragmentByTag(TAG);

        if (feedShareDialog == null) {
            newInstance(feed, sourceFrom, item, showType).show(fragmentManager, TAG);
            NeoLog.debug(TAG, "SHOW UP 1");
        } else {
            NeoLog.debug(TAG, "SHOW UP 2");
            feedShareDialog.show(fragmentManager, TAG);
        }
    }

    /**
     * Arguments travel in the fragment bundle under "feed", "from", "item" and "showType", so
     * onCreate can read them back after the system recreates the fragment.
     */
    public static FeedShareDialog newInstance(Feed feed, int sourceFrom, CircleTopicItem item, int showType) {
        Bundle args = new Bundle();
        args.putParcelable("feed", feed);
        args.putInt("from", sourceFrom);
        args.putParcelable("item", item);
        args.putInt("showType", showType);
        FeedShareDialog fragment = new FeedShareDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here because onCreate already needs it to create the QQ and Weibo clients, before
        // any view exists.
        this.activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The trace start and end calls bracket the whole creation step, including argument
        // parsing and SDK setup.
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // The feed must be present; bindViews and populateContent dereference it and its user,
        // cover and topic without null checks.
        feed = getArguments().getParcelable("feed");
        sourceFrom = getArguments().getInt("from");
        topicItem = getArguments().getParcelable("item");
        showType = getArguments().getInt("showType");

        forwardInfo = new ForwardInfo();
        forwardInfo.buildFrom(feed);

        tencent = Tencent.createInstance("<QQ_APP_ID>", activity.getApplicationContext());

        weiboApi = WeiboShareSDK.createWeiboAPI(activity, "<WEIBO_APP_KEY>");
        // Registration must happen before shareImageToWeibo calls sendRequest on this client.
        weiboApi.registerApp();
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        NeoLog.debug(TAG, "对象：" + this);
        rootView = inflater.inflate(R.layout.layout_dialog_feed_share, container, false);
        // bindViews runs before populateContent, and the card preview views (iCardView and the
        // rest) are only bound in populateContent. In bindViews, setShareMode reaches iCardView
        // only when the save button is already visible.
        bindViews();
        populateContent();
        ActivityInfo.endTraceFragment(getClass().getName());
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back never dismisses directly. It first closes an open card preview with its exit
        // animation, and otherwise runs the animated dismissal.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (iCardView.getVisibility() == View.VISIBLE) {
                    hideMoreMenu(iCardView, false);
                    iCardView.setVisibility(View.GONE);
                } else {
                    dismissMoreMenu();
                }
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancellation is turned off so that the system never closes the dialog without the exit
        // animation. Outside taps land on the alpha backdrop, whose listener calls
        // dismissMoreMenu.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.DailyBonusDialogTheme;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Removing the fragment first lets show be called on an instance that is already
            // added, which would otherwise throw IllegalStateException. commitAllowingStateLoss
            // tolerates saved state. Any exception is printed and swallowed, so the dialog simply
            // does not appear.
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the header, mode switch and action views. It then sets their visibility from
     * sourceFrom, showType and ownership, wires the click listeners, and creates the pin
     * presenter.
     */
    private void bindViews() {
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        shareTitleView = (TextView) rootView.findViewById(R.id.tv_feed_share_title);
        switchLayout = (LinearLayout) rootView.findViewById(R.id.ll_feed_share_switch);
        imageCardLayout = (LinearLayout) rootView.findViewById(R.id.ll_feed_share_iamge_card);
        linkLayout = (LinearLayout) rootView.findViewById(R.id.ll_feed_share_link);
        imageCardText = (TextView) rootView.findViewById(R.id.tv_feed_share_iamge_card);
        imageCardView = (ImageView) rootView.findViewById(R.id.iv_feed_share_iamge_card);
        linkCoverView = (FeedCoverView) rootView.findViewById(R.id.fcv_feed_share_link);
        linkContentView = (CustomTextView) rootView.findViewById(R.id.ctv_feed_share_link);
        saveButton = (TextView) rootView.findViewById(R.id.tv_share_save);

        imageCardLayout.setOnClickListener(this);
        linkLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The link preview shows the feed tags as text next to the cover's detail image.
        String content = feed.getTags();
        linkContentView.setContent(content);
        linkCoverView.setImageUrl(feed.getCover().getDetailPath());

        shareView = rootView.findViewById(R.id.share_view);
        moreView = rootView.findViewById(R.id.more_view);
        neoShareView = rootView.findViewById(R.id.more_share_neoshare);
        sinaView = rootView.findViewById(R.id.more_share_sina);
        weChatFriendView = rootView.findViewById(R.id.more_share_weixinfriend);
        weChatView = rootView.findViewById(R.id.more_share_weixin);
        qqView = rootView.findViewById(R.id.more_share_qq);
        copyLinkView = rootView.findViewById(R.id.more_copy_link);
        modifyFeedView = rootView.findViewById(R.id.more_modify_feed);
        deleteView = rootView.findViewById(R.id.more_delete);
        closeView = rootView.findViewById(R.id.more_close);
        privateMessageView = rootView.findViewById(R.id.more_private_message);
        reportView = rootView.findViewById(R.id.more_report);
        removeFromCircleView = rootView.findViewById(R.id.remove_feed_from_circle);
        homeToTopView = (TextView) rootView.findViewById(R.id.home_to_top);
        // Sources 0, 1 and 3 share one layout, split by showType. Source 2 gets a fixed reduced
        // menu. Any other value keeps the visibilities from the layout file.
        if (sourceFrom == 0
                || sourceFrom == 1
                || sourceFrom == 3) {
            shareView.setVisibility(View.VISIBLE);
            moreView.setVisibility(View.VISIBLE);
            neoShareView.setVisibility(View.VISIBLE);
            if (showType == 1) {
                shareTitleView.setVisibility(View.GONE);
                switchLayout.setVisibility(View.GONE);
                // The management menu always uses link mode, so the image-card switch is hidden
                // and saveButton stays gone.
                setShareMode(R.id.ll_feed_share_link);
                copyLinkView.setVisibility(View.GONE);
                // 如果当前添加的话题用户是管理者 则显示移除feed
                if (topicItem != null && topicItem.isManager()) {
                    removeFromCircleView.setVisibility(View.VISIBLE);
                } else {
                    removeFromCircleView.setVisibility(View.GONE);
                }
                // 更新删除选项
                updateOwnerMenu();
                // 更新编辑选项
                updateModifyMenu();
                // 如果是当前用户 则展示home to top 选项
                if (isCurrentUserOwner()) {
                    homeToTopView.setVisibility(View.VISIBLE);
                    // The pin label reflects the locally stored to-top maps: "cancel" when the
                    // feed id is found, "pin" otherwise. showToTopResult later compares against
                    // this label to choose its toast.
                    isToTop = isToTopFeed(feed.getAddress());
                    if (isToTop) {
                        homeToTopView.setText(R.string.cancel_home_to_top);
                    } else {
                        homeToTopView.setText(R.string.home_to_top);
                    }
                } else {
                    homeToTopView.setVisibility(View.GONE);
                }
            } else {
                // Feeds eligible for a card open in image-card mode with the switch visible. All
                // others show a plain title and stay in link mode.
                boolean renderMode = isImageCardEligible(feed);
                if (renderMode) {
                    shareTitleView.setVisibility(View.GONE);
                    switchLayout.setVisibility(View.VISIBLE);
                    setShareMode(R.id.ll_feed_share_iamge_card);
                } else {
                    shareTitleView.setVisibility(View.VISIBLE);
                    switchLayout.setVisibility(View.GONE);
                    setShareMode(R.id.ll_feed_share_link);
                }

                // In the share-only layout every management action is hidden, while copy link
                // stays visible.
                copyLinkView.setVisibility(View.VISIBLE);
                privateMessageView.setVisibility(View.GONE);
                deleteView.setVisibility(View.GONE);
                reportView.setVisibility(View.GONE);
                removeFromCircleView.setVisibility(View.GONE);
                modifyFeedView.setVisibility(View.GONE);
                homeToTopView.setVisibility(View.GONE);
            }
        } else if (sourceFrom == 2) {
            // Source 2 hides NeoShare and private message and forces link mode, so
            // shareFeedToNeoShare and image-card shares are never reached from here.
            shareView.setVisibility(View.VISIBLE);
            moreView.setVisibility(View.VISIBLE);
            copyLinkView.setVisibility(View.VISIBLE);
            // neoShare 和私信
            neoShareView.setVisibility(View.GONE);
            privateMessageView.setVisibility(View.GONE);

            shareTitleView.setVisibility(View.VISIBLE);
            switchLayout.setVisibility(View.GONE);
            setShareMode(R.id.ll_feed_share_link);

            reportView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
            removeFromCircleView.setVisibility(View.GONE);
            modifyFeedView.setVisibility(View.GONE);
            homeToTopView.setVisibility(View.GONE);
        }
        // Listeners are attached whether or not each view is visible; a GONE view receives no
        // clicks, so visibility alone controls which actions run.
        neoShareView.setOnClickListener(this);
        sinaView.setOnClickListener(this);
        weChatView.setOnClickListener(this);
        weChatFriendView.setOnClickListener(this);
        qqView.setOnClickListener(this);
        copyLinkView.setOnClickListener(this);
        modifyFeedView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        removeFromCircleView.setOnClickListener(this);
        // The close button and the backdrop have their own listeners, so they skip the login and
        // forwardInfo checks that onClick applies to every other action.
        closeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedShareDialog.class);
                dismissMoreMenu();
            }
        });
        privateMessageView.setOnClickListener(this);
        reportView.setOnClickListener(this);
        homeToTopView.setOnClickListener(this);
        rootView.findViewById(R.id.alpha).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedShareDialog.class);
                dismissMoreMenu();
            }
        });

        // The presenter keeps this fragment as its view and is reset right away; showToTopResult
        // calls onUpdate on it after each pin result.
        presenter = new FeedToTopPresenter(this, activity);
        presenter.onReset();
    }

    /**
     * The first tap on the image-card tab only reveals the save button. A second tap, when the
     * save button is already visible, slides in the full preview. Example: from link mode, the
     * first tap shows Save; tapping the tab again opens the preview. Returning to link mode hides
     * Save, so the cycle starts over.
     */
    private void setShareMode(int viewId) {
        switch (viewId) {
            case R.id.ll_feed_share_iamge_card:
                imageCardLayout.setSelected(true);
                linkLayout.setSelected(false);
                imageCardText.setText(R.string.feed_share_image_card_preview);
                if (saveButton.getVisibility() == View.VISIBLE) {
                    iCardView.setVisibility(View.VISIBLE);
                    showMoreMenu(iCardView);
                } else {
                    saveButton.setVisibility(View.VISIBLE);
                }
                // onClick reads currentMode to decide whether a share button sends the link or the
                // captured card.
                currentMode = imageCardMode;
                break;
            case R.id.ll_feed_share_link:
                imageCardLayout.setSelected(false);
                linkLayout.setSelected(true);
                imageCardText.setText(R.string.feed_share_image_card);
                saveButton.setVisibility(View.GONE);
                currentMode = linkMode;
                break;
            default:
                break;
        }
    }

    /**
     * 判断当前登录用户是不是 owner
     */
    private boolean isCurrentUserOwner() {
        // True when the stored app uid equals the feed author's id. The stored uid must be
        // non-null, because equals is called on it.
        String ownerUid = feed.getUser().getUserId();
        String currentUserId = AccountPrefs.getAppUid(activity);
        return currentUserId.equals(ownerUid);
    }

    private boolean isImageCardEligible(Feed feed) {
        // A card is offered only for a non-null feed whose type is not 2, that is not anonymous,
        // and that has no GIF. The anonymity and GIF checks read the field, which is the same
        // object passed in at the only call site.
        return feed != null && feed.getType() != 2 && !this.feed.isAnonymous() && !this.feed.hasGifImage();
    }

    /**
     * update owner menu. menu is different base on user's relation with feed owner.
     */
    private void updateOwnerMenu() {
        // The author sees Delete and no Private Message; anyone else sees Private Message and no
        // Delete. Both decisions compare the stored uid with forwardInfo's user id.
        String currentUid = AccountPrefs.getAppUid(activity);

        // If current user is the author of the feed, just show the delete
        // option
        if (currentUid.equals(forwardInfo.getUser().getUserId())) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }

        // If current user is the author of the feed, hide the private message
        // option
        if (currentUid.equals(forwardInfo.getUser().getUserId())) {
            privateMessageView.setVisibility(View.GONE);
        } else {
            privateMessageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * update menu base on the user edit is visible
     */
    private void updateModifyMenu() {
        // Edit is shown only to the author, using the same uid comparison as updateOwnerMenu.
        String currentUid = AccountPrefs.getAppUid(activity);

        // If current user is the author of the feed, just show the edit
        // option
        if (currentUid.equals(forwardInfo.getUser().getUserId())) {
            modifyFeedView.setVisibility(View.VISIBLE);
        } else {
            modifyFeedView.setVisibility(View.GONE);
        }

    }

    private void showMoreMenu(View view) {
        // Show up the more menu
        Animation enter = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_enter_animation);
        // fillAfter keeps the panel at the final position of the enter animation.
        enter.setInterpolator(new AccelerateDecelerateInterpolator());
        enter.setFillAfter(true);
        view.startAnimation(enter);

        // The backdrop fades from transparent to half opacity over 300 ms and holds there because
        // fillAfter is set.
        AlphaAnimation anim = new AlphaAnimation(0, 0.5f);
        anim.setDuration(300);
        anim.setFillAfter(true);
        View alpha = rootView.findViewById(R.id.alpha);
        // The colour is applied before the fade so the dim effect starts from the new background.
        alpha.setBackgroundColor(activity.getResources().getColor(R.color.master_bg));
        alpha.startAnimation(anim);
    }

    private void hideMoreMenu(View view, final boolean dismiss) {
        Animation exit = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_exit_animation);
        exit.setInterpolator(new AccelerateDecelerateInterpolator());
        // fillAfter is false, so the view snaps back to its laid-out state after exiting; the
        // preview callers set it GONE themselves.
        exit.setFillAfter(false);
        view.startAnimation(exit);

        AlphaAnimation anim;
        // The backdrop fades from 0.5 to 0 in 200 ms, faster than it appeared.
        anim = new AlphaAnimation(0.5f, 0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        View alpha = rootView.findViewById(R.id.alpha);
        alpha.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
        alpha.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissal waits until the backdrop fade ends, so the exit animation is seen.
                // With dismiss false, only the preview closes and the dialog stays.
                if (dismiss) {
                    FeedShareDialog.this.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);

        // A true result means the user was told to log in, so the click stops here.
        if (AccountPrefs.checkLoginAndNotify(activity)) {
            return;
        }

        if (forwardInfo == null) {
            ToastUtil.showToast(activity.getResources().getString(R.string.sending));
            return;
        }

        // Each share target works the same way. In link mode it records tracking and calls the
        // platform helper. In image-card mode it passes its own view id to saveAndShareCard, and
        // that id comes back in msg.arg1 to pick the target.
        switch (v.getId()) {
            case R.id.more_share_weixinfriend:
                if (currentMode == linkMode) {
                    trackSource();
                    if (feed != null) {
                        EventTracker.ShareEvents.trackShare(activity, "type_feed", feed.getAddress());
                        EventTracker.ShareEvents.trackShareByChannel(activity, "wechat_timeline", feed.getAddress());
                    }
                    // Only the WeChat timeline link share checks connectivity before sending.
                    if (!CommonUtils.isNetworkAvailable(activity)) {
                        ToastUtil.showToast(R.string.network_not_connected);
                    } else {
                        shareFeedToWeChatTimeline();
                    }
                } else if (currentMode == imageCardMode) {
                    saveAndShareCard(R.id.more_share_weixinfriend);
                }
                break;

            case R.id.more_share_weixin:
                if (currentMode == linkMode) {
                    trackSource();
                    if (feed != null) {
                        EventTracker.ShareEvents.trackShare(activity, "type_feed", feed.getAddress());
                        EventTracker.ShareEvents.trackShareByChannel(activity, "wechat", feed.getAddress());
                    }
                    shareFeedToWeChat();
                } else if (currentMode == imageCardMode) {
                    saveAndShareCard(R.id.more_share_weixin);
                }
                break;

            case R.id.more_share_sina:
                if (currentMode == linkMode) {
                    trackSource();
                    if (feed != null) {
                        EventTracker.ShareEvents.trackShare(activity, "type_feed", feed.getAddress());
                        EventTracker.ShareEvents.trackShareByChannel(activity, "weibo", feed.getAddress());
                    }
                    shareFeedToWeibo();
                } else if (currentMode == imageCardMode) {
                    saveAndShareCard(R.id.more_share_sina);
                }
                break;
            case R.id.more_share_neoshare:
                // NeoShare shares record no tracking events in either mode.
                if (currentMode == linkMode) {
                    shareFeedToNeoShare();
                } else if (currentMode == imageCardMode) {
                    saveAndShareCard(R.id.more_share_neoshare);
                }
                break;
            case R.id.more_share_qq:
                if (currentMode == linkMode) {
                    trackSource();
                    if (feed != null) {
                        EventTracker.ShareEvents.trackShare(activity, "type_feed", feed.getAddress());
                        EventTracker.ShareEvents.trackShareByChannel(activity, "qq", feed.getAddress());
                    }
                    shareFeedToQQ();
                } else if (currentMode == imageCardMode) {
                    saveAndShareCard(R.id.more_share_qq);
                }
                break;
            case R.id.more_copy_link:
                trackSource();
                if (feed != null) {
                    EventTracker.ShareEvents.trackShare(activity, "type_feed", feed.getAddress());
                    EventTracker.ShareEvents.trackShareByChannel(activity, "copy_link", feed.getAddress());
                }
                UmengEventTracker.ForwardEvents.copyLinkForward();
                // Copy link works the same in both modes, because it uses the forward target URL
                // rather than the card.
                CommonUtils.copyToClipboard(activity, forwardInfo.getTargetUrl());
                dismissMoreMenu();
                break;
            case R.id.multi_mode:
                // Switching to multi mode clears the current card and preview. It then redraws the
                // photo grid and schedules a new poll, so a fresh card is captured once the grid
                // has loaded.
                if (feedDisplayer.getVisibility() != View.VISIBLE) {
                    multiModeView.setSelected(true);
                    singleModeView.setSelected(false);
                    feedDisplayer.setVisibility(View.VISIBLE);
                    singleCoverView.setVisibility(View.GONE);
                    cardBitmap = null;
                    imageCardView.setImageBitmap(null);
                    feedDisplayer.displayFeedWithState(feed, true, true);
                    scheduleCardCheck();
                }
                break;
            case R.id.single_mode:
                // Switching to single mode reloads the cover with a new ImageLoadCallback, so
                // loadedImages is updated again before the poll captures the card.
                if (singleCoverView.getVisibility() != View.VISIBLE) {
                    multiModeView.setSelected(false);
                    singleModeView.setSelected(true);
                    feedDisplayer.setVisibility(View.GONE);
                    singleCoverView.setVisibility(View.VISIBLE);
                    cardBitmap = null;
                    imageCardView.setImageBitmap(null);
                    ImageLoader.INSTANCE.displayImage(activity, singleCoverView, feed.getCoverUrl(),
                            ImageOptions.configOptions(Bitmap.Config.ARGB_8888), new ImageLoadCallback(feed.getCoverUrl()));
                    scheduleCardCheck();
                }
                break;
            case R.id.home_to_top:
                // 置顶 实现
                if (MentionJsonUtils.isEmpty(feed.getAddress())) {
                    NeoLog.error(TAG, "mFeedId is empty");
                    return;
                }
                // With the stored pin count below 2, the "less" confirmation is shown; at 2 or
                // more, the "more" one. Example: count 1 leads to confirmToTop, count 2 leads to
                // confirmToTopMore. Both confirm with toTop(feed, 1).
                int toTopCount = SecurePrefs.getPrivateInt(
                        XApplication.getContext(), "to_top_num_key", 0);
                NeoLog.debug(TAG, "toTopCount==" + toTopCount);

                if (!isToTop) {
                    if ((toTopCount) < 2) {
                        confirmToTop();
                    } else {
                        confirmToTopMore();
                    }
                } else {
                    // 取消置顶逻辑与置顶是反过来的，当前点击是isToTop==true
                    if (presenter != null && feed != null) {
                        // Unpinning needs no confirmation and sends toTop(feed, 0) right away.
                        presenter.toTop(feed, 0);
                    }
                }

                // Tracked for every click that passes the address check, both pin and unpin.
                ReYunTracker.trackClickToTop(activity);
                break;
            case R.id.more_modify_feed: // 编辑逻辑
                modifyFeed();
                break;
            case R.id.more_report:
                reportFeed();
                break;
            case R.id.more_private_message:
                sendPrivateMessage();
                break;
            case R.id.remove_feed_from_circle:
                // 从圈子中移除feed
                removeFromCircle();
                // The removal event is recorded on this click, before the user answers the
                // confirmation dialog.
                if (sourceFrom == 1) {
                    EventTracker.TopicEvents.trackRemoveFeedFromTopic(activity,
                            EventTracker.TopicEvents.feedDetailMore);
                } else if (sourceFrom == 0) {
                    EventTracker.TopicEvents.trackRemoveFeedFromTopic(activity,
                            EventTracker.TopicEvents.circleTopicDetail);
                }
                break;
            case R.id.more_delete:
                UmengEventTracker.DetailMoreEvents.delete();
                deleteFeed();
                break;
            case R.id.ll_feed_share_iamge_card:
                setShareMode(R.id.ll_feed_share_iamge_card);
                break;
            case R.id.ll_feed_share_link:
                setShareMode(R.id.ll_feed_share_link);
                break;
            case R.id.tv_share_save:
                // The save button goes through the same path as a card share; only the handler
                // dispatch differs, ending in saveToGallery.
                saveAndShareCard(R.id.tv_share_save);
                break;
            case R.id.iv_feed_share_card_back:
                // Closing the preview leaves the dialog open and the mode unchanged.
                if (iCardView.getVisibility() == View.VISIBLE) {
                    hideMoreMenu(iCardView, false);
                    iCardView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * 编辑
     */
    private void modifyFeed() {
        // Copies the feed's fields into a FeedSenderInfo and opens the composer in edit mode with
        // it.
        FeedSenderInfo feedSenderInfo = new FeedSenderInfo.Builder().withFeedId(String.valueOf(feed.getAddress()))
                .withFeedType(feed.getType())
                .build();
        feedSenderInfo.setPhotos(feed.getPhotos());
        feedSenderInfo.setTitle(feed.getTags());

        feedSenderInfo.setLocation(feed.getLocation());
        // The video time in seconds times 1000 is passed as the video time in milliseconds.
        feedSenderInfo.setVideoTime("" + feed.getVideoTime() * 1000);
        feedSenderInfo.setCircleTopic(feed.getTopic());
        List<AtUser> atUserList = feed.getAtUsers();
        // Mentions are joined as "@nickname;" for each user. Example: users A and B give "@A;@B;".
        // With no mentions, the result is an empty string.
        StringBuilder sb = new StringBuilder();
        if (atUserList != null && atUserList.size() > 0) {
            for (int i = 0; i < atUserList.size(); i++) {
                sb.append("@").append(atUserList.get(i).getNickName()).append(";");
            }
        }
        feedSenderInfo.setDraftAtUserJoint(sb.toString());
        List<NeoLabel> neoLabels = new ArrayList<NeoLabel>();
        // The summary is read as a JSON array of label strings. A malformed element stops parsing
        // at that element, and the labels parsed before it are kept.
        if (!TextUtils.isEmpty(feed.getSummary())) {
            try {
                JSONArray jsonArray = new JSONArray(feed.getSummary());
                for (int i = 0; i < jsonArray.length(); i++) {
                    NeoLabel neoLabel = new NeoLabel();
                    neoLabel.parse(jsonArray.getString(i));
                    neoLabels.add(neoLabel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        feedSenderInfo.setLabels(neoLabels);
        Intent intent = new Intent(activity, ShareFeedNewActivity.class);
        // The composer reads "extra_from_modify_feed" to enter edit mode and "extra_modify_feed"
        // for the prefilled data.
        intent.putExtra("extra_from_modify_feed", true);
        intent.putExtra("extra_modify_feed", feedSenderInfo);
        activity.startActivity(intent);
        dismissMoreMenu();
    }

    /**
     * 确定置顶
     */
    private void confirmToTop() {
        // The confirm button pins with toTop(feed, 1); the cancel button only records the click.
        // The presenter's answer returns through showToTopResult.
        cn.dradaria.neoshare.presentation.widget.Dialog dialog = DialogUtils2.createDialog(
                activity,
                null,
                activity.getString(R.string.confirm_message_less),
                activity.getString(R.string.confirm_home_to_top),
                activity.getString(R.string.cancel),
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedShareDialog.class);
                        if (presenter != null && feed != null) {
                            presenter.toTop(feed, 1);
                        }
                    }
                }, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedShareDialog.class);
                    }
                });

        // The dialog needs a support FragmentManager. With any other host it is only logged and
        // nothing is shown.
        if (activity != null && (activity instanceof FragmentActivity)) {
            dialog.showWithDefaultTag(
                    ((FragmentActivity) activity).getSupportFragmentManager());
        } else {
            NeoLog.error(TAG, "mContext is null or is not instance FragmentActivity");
        }
    }

    /**
     * 确定置顶
     */
    private void confirmToTopMore() {
        // The same flow as confirmToTop with the confirm_message_more text; onClick uses it when
        // two or more pins are already stored.
        cn.dradaria.neoshare.presentation.widget.Dialog dialog = DialogUtils2.createDialog(
                activity,
                null,
                activity.getString(R.string.confirm_message_more),
                activity.getString(R.string.confirm_home_to_top),
                activity.getString(R.string.cancel),
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedShareDialog.class);
                        if (presenter != null && feed != null) {
                            presenter.toTop(feed, 1);
                        }
                    }
                }, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedShareDialog.class);
                    }
                });

        if (activity != null && (activity instanceof FragmentActivity)) {
            dialog.showWithDefaultTag(
                    ((FragmentActivity) activity).getSupportFragmentManager());
        } else {
            NeoLog.error(TAG, "mContext is null or is not instance FragmentActivity");
        }
    }

    /**
     * 显示提升置顶数量dialog
     */
    private void showToTopFailedDialog() {
        // Shown for result "9040". The confirm button opens MyCreditActivity and dismisses the
        // share panel; cancel does nothing else.
        cn.dradaria.neoshare.presentation.widget.Dialog dialog = DialogUtils2.createDialog(activity, null,
                activity.getString(R.string.failed_home_to_top),
                activity.getString(R.string.make_credit),
                activity.getString(R.string.cancel),
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedShareDialog.class);
                        NeoLog.debug(TAG, "goto MyCreditActivity");
                        activity.startActivity(new Intent(activity,
                                MyCreditActivity.class));
                        dismissMoreMenu();
                    }
                },
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedShareDialog.class);

                    }
                });

        if (activity != null && (activity instanceof FragmentActivity)) {
            dialog.showWithDefaultTag(
                    ((FragmentActivity) activity).getSupportFragmentManager());
        } else {
            NeoLog.error(TAG, "mContext is null or is not instance FragmentActivity");
        }
    }

    /**
     * Maps sourceFrom 1, 0 and 3 to their source names. Source 2 or any other value leaves the
     * source null, so no source event is sent.
     */
    private void trackSource() {
        String source = null;
        switch (sourceFrom) {
            case 1:
                source = "source_feed_detail";
                break;
            case 0:
                source = "source_following_list";
                break;
            case 3:
                source = "source_search_list";
                break;
        }
        if (!TextUtils.isEmpty(source) && feed != null) {
            EventTracker.ShareEvents.trackShareBySource(activity, source, feed.getAddress());
        }
    }

    private void sendPrivateMessage() {
        // Opens the message list with the feed author's User taken from forwardInfo.
        UmengEventTracker.DetailMoreEvents.privateLetter();

        User user = forwardInfo.getUser();
        WorkingMessageListActivity.start(activity, user);
        dismissMoreMenu();
    }

    private void reportFeed() {
        UmengEventTracker.DetailMoreEvents.report();
        // The report is tracked before the empty-id check, so a tap on a feed without an id is
        // still recorded.
        ReYunTracker.trackUserReport(activity, forwardInfo.getFeedId());

        if (TextUtils.isEmpty(forwardInfo.getFeedId())) {
            return;
        }
        // The four listed reasons map to report types by position: 0 to 1, 1 to 3, 2 to 2 and 3 to
        // 0.
        String[] reportReason = new String[4];
        reportReason[0] = activity.getString(R.string.report_type1);
        reportReason[1] = activity.getString(R.string.report_type2);
        reportReason[2] = activity.getString(R.string.report_type3);
        reportReason[3] = activity.getString(R.string.report_type4);

        ChoosePopupWindow window = new ChoosePopupWindow();
        window.show(activity, activity.getString(R.string.report_reason), reportReason,
                new ChoosePopupWindow.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearLayout parent, View view, int position) {
                        switch (position) {
                            case 0:
                                submitReport(1);
                                break;
                            case 3:
                                submitReport(0);
                                break;
                            case 1:
                                submitReport(3);
                                break;
                            case 2:
                                submitReport(2);
                                break;
                        }
                    }
                });
        // The popup is anchored to the host activity's content view, so it remains on screen after
        // the share panel is dismissed on the next line.
        window.toggle(getActivity().findViewById(android.R.id.content));
        dismissMoreMenu();
    }

    /**
     * Sends the report and toasts according to the reply code. "1" means success; "1001" sends a
     * token-error broadcast; "1101", "4001" and any other code each get their own message. The
     * panel is dismissed on both success and failure.
     */
    private void submitReport(int type) {

        DataCallback<String> callback2 = new DataCallback<String>() {

            @Override
            public void onSuccess3(final String reply) {
                if (String.valueOf(1).equals(reply)) {
                    ToastUtil.showToast(R.string.report_success);
                } else if ("1001".equals(reply)) {
                    CommonUtils.sendTokenErrorBroadcast(activity, "");
                } else if ("1101".equals(reply)) {
                    ToastUtil.showToast(R.string.no_exist);
                } else if ("4001".equals(reply)) {
                    ToastUtil.showToast(R.string.report_repeat);
                } else {
                    ToastUtil.showToast(R.string.report_fail);
                }
                dismissMoreMenu();
            }

            @Override
            public void onFailure(Exception e) {
                ToastUtil.showToast(R.string.network_error);
                dismissMoreMenu();
            }
        };
        DataRepository.getInstance().fetchTextPage(
                AccountPrefs.getAppTokenId(activity), forwardInfo.getFeedId(), type, callback2);
    }

    /**
     * Shows a delete confirmation through the platform FragmentManager under tag "dialog". An
     * existing fragment with that tag is removed in the same transaction, which is also added to
     * the back stack.
     */
    private void deleteFeed() {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        MyDialogFragment newFragment = MyDialogFragment.newInstance(R.string.confirm_del_photo,
                R.string.comfirm, R.string.cancel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, FeedShareDialog.class);

                        DataCallback<String> callback = new DataCallback<String>() {
                            @Override
                            public void onSuccess3(String reply) {
                                // Only the reply "1" counts as deleted. Any other reply, or a
                                // network failure passed on as null, goes to onDeleteFailed.
                                if (TextUtils.equals(String.valueOf(1), reply)) {
                                    onPhotoDeleted();
                                } else {
                                    onDeleteFailed(reply);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                onDeleteFailed(null);
                            }
                        };
                        // The request uses feed.getAddress as the id, while the local cleanup
                        // afterwards uses forwardInfo.getFeedId.
                        DataRepository.getInstance().fetchText(
                                AccountPrefs.getAppTokenId(XApplication.getContext()), feed.getAddress(),
                                callback);
                    }

                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, FeedShareDialog.class);
                    }
                });
        newFragment.show(ft, "dialog");
    }

    /**
     * After a confirmed delete, this notifies listeners with a PHOTO_CHANGE broadcast, lowers the
     * stored picture count, removes the feed from the local database and tells FeedManager. When
     * opened from source 1 it also finishes the host screen.
     */
    private void onPhotoDeleted() {
        Intent i = new Intent("PHOTO_CHANGE");
        i.putExtra("feed_id", forwardInfo.getFeedId());
        i.putExtra("type", "photo_delete");
        activity.sendBroadcast(i);
        // The stored count must parse as an integer; it is lowered by one, so "12" becomes "11".
        int photoNumber = Integer.parseInt(AccountPrefs.getUserPics(activity));
        AccountPrefs.setUserPics(activity, "" + (photoNumber - 1));
        FeedDao.deleteFeed(activity, forwardInfo.getFeedId(), true);
        if (sourceFrom == 1) {
            activity.finish();
        }
        FeedManager.INSTANCE.notifyFollowingFeedDeleteUpdate(feed);
        dismissMoreMenu();
    }

    private void onDeleteFailed(String reply) {
        // "10004" sends a token-error broadcast. "200002" and "200005" still remove the local copy
        // and, for source 1, close the host screen, without the broadcast or count change that a
        // success triggers. Every other reply, including null, shows the generic failure toast.
        if ("10004".equals(reply)) {
            CommonUtils.sendTokenErrorBroadcast(activity, "photo_delete");
        } else if ("200002".equals(reply)
                || "200005".equals(reply)) {
            FeedDao.deleteFeed(activity, forwardInfo.getFeedId(), true);
            if (sourceFrom == 1) {
                activity.finish();
            }
        } else {
            ToastUtil.showToast(R.string.del_failed);
        }
        dismissMoreMenu();
    }

    /**
     * Confirms through a MyDialogFragment tagged "remove_from_circle", replacing any earlier one.
     * The request uses topicItem, which the menu only shows when a managing topicItem exists.
     */
    private void removeFromCircle() {

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag("remove_from_circle");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        MyDialogFragment newFragment = MyDialogFragment.newInstance(
                R.string.confirm_remove_feed_from_circle, R.string.comfirm,
                R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, FeedShareDialog.class);

                        CirclePostRequest request = new CirclePostRequest(topicItem.getAuthorName(), forwardInfo.getFeedId(), new ResultCallback<String>() {

                            @Override
                            public void onSuccess(String reply) {
                                // On "1" this clears the feed's circle subject locally and sends a
                                // PHOTO_CHANGE broadcast of type remove_feed_from_circle; for
                                // source 1 it also finishes the host screen. "10004" and "900034"
                                // have their own handling, and the panel is dismissed in every
                                // case.
                                if (reply.equals(String.valueOf(1))) {
                                    ToastUtil.showToast(R.string.remove_feed_from_circle_success);
                                    FeedDao.clearCircleSubject(
                                            XApplication.getContext(),
                                            forwardInfo.getFeedId());
                                    Intent i = new Intent("PHOTO_CHANGE");
                                    i.putExtra("feed_id", forwardInfo.getFeedId());
                                    i.putExtra("type", "remove_feed_from_circle");
                                    activity.sendBroadcast(i);
                                    if (sourceFrom == 1) {
                                        activity.finish();
                                    }
                                } else if (reply.equals("10004")) {
                                    CommonUtils.sendTokenErrorBroadcast(activity, "");
                                } else if (reply.equals("900034")) {
                                    ToastUtil.showToast(R.string.forbidden_remove_active_topic_feed);
                                } else {
                                    ToastUtil.showToast(R.string.remove_feed_from_circle_fail);
                                }
                                dismissMoreMenu();
                            }

                            @Override
                            public void onFail(NetworkException e) {
                                ToastUtil.showToast(R.string.remove_feed_from_circle_fail);
                                dismissMoreMenu();
                            }
                        });
                        request.execute();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, FeedShareDialog.class);
                    }
                });
        newFragment.show(ft, "remove_from_circle");
    }

    private void shareFeedToNeoShare() {
        boolean ownMessage = false;
        // Only sources 1, 0 and 3 build the message; for any other source the method does nothing,
        // which matches the NeoShare button being hidden for source 2.
        if (sourceFrom == 1 ||
                sourceFrom == 0 ||
                sourceFrom == 3) {
            ownMessage = true;
        }

        if (ownMessage) {
            NeoShareToMsg neoMsg = new NeoShareToMsg();
            neoMsg.type = 1;
            neoMsg.id = feed.getAddress();
            neoMsg.title = feed.getTags();
            neoMsg.imgUrl = feed.getCover().getDetailPath();
            // Sub-type comes from feed type and anonymity, and a GIF overrides both. Examples:
            // type 2 anonymous gives 5; type 1 named gives 1; any feed with a GIF gives 3; other
            // types keep the default.
            if (feed.getType() == 2) {
                if (feed.isAnonymous()) {
                    neoMsg.subType = 5;
                } else {
                    neoMsg.subType = 2;
                }
            } else if (feed.getType() == 1) {
                if (feed.isAnonymous()) {
                    neoMsg.subType = 4;
                } else {
                    neoMsg.subType = 1;
                }
            }
            if (feed.hasGifImage()) {
                neoMsg.subType = 3;
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("neoShareToMsg", neoMsg);
            // A follower count that is not numeric is logged and replaced by 0.
            int totalFollowerCount = 0;
            try {
                totalFollowerCount = Integer.parseInt(AccountPrefs.getUserFollows(activity));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(activity, FansAndFollowersActivity.class);
            intent.putExtra("nickName", AccountPrefs.getNickName(activity));
            intent.putExtra("userId", AccountPrefs.getAppUid(activity));
            intent.putExtra("type", 1);
            intent.putExtra("total_follower_count", totalFollowerCount);
            intent.putExtra("neoShareToChooseUser", true);
            intent.putExtra("neoShareToBundle", bundle);
            activity.startActivity(intent);
            // Dismissed at once, without the exit animation, because the follower picker is
            // already starting.
            dismiss();

        }
    }

    private void shareFeedToWeibo() {
        UmengEventTracker.ForwardEvents.weiboForward();

        forwardFeedToWeibo();
        // The panel starts closing as soon as authorization is requested; the callbacks use the
        // cached activity to open the editor or show the error.
        dismissMoreMenu();

    }

    private void forwardFeedToWeibo() {
        LogUtil2.logErrorTag(TAG, "forwardToWeibo");

        // A successful login opens ForwardEditActivity with "sina", the ForwardInfo and the feed.
        // An error shows a toast, and a cancel does nothing.
        WeiboAuthManager.getInstance().authorize(activity,
                new WeiboCallbacks.AuthCallback() {

                    @Override
                    public void onSuccess(Oauth2AccessToken token) {

                        LogUtil2.logErrorTag(TAG, "Oauth2AccessToken received");
                        Intent intent = new Intent(activity,
                                ForwardEditActivity.class);
                        intent.putExtra("forward", "sina");
                        intent.putExtra("forwardinfo", forwardInfo);
                        intent.putExtra("feed", feed);
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onError() {
                        ToastUtil.showToast(R.string.weibo_auth_error);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void shareFeedToQQ() {
        UmengEventTracker.ForwardEvents.qqForward();

        // Link shares to QQ go through ShareActivity with the default targets, not through the
        // Tencent client created in onCreate.
        ShareActivity.startWithDefaultTargets(forwardInfo);
        dismissMoreMenu();
    }

    private void shareFeedToWeChat() {
        UmengEventTracker.ForwardEvents.weixinForward();
        // The session share stops with a toast when WeChat is not installed. Otherwise the helper
        // is created with scene 0 and given the ForwardInfo.
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(activity.getResources().getString(
                    R.string.wxapp_not_installed));
            dismissMoreMenu();
            return;
        }
        WeChatShareHelper helper = new WeChatShareHelper(activity, 0);
        helper.share(forwardInfo);
        dismissMoreMenu();
    }

    private void shareFeedToWeChatTimeline() {
        UmengEventTracker.ForwardEvents.weixinFriendForward();
        // A client whose supported API level is below this threshold gets a not-supported toast
        // instead of the timeline share; scene 1 is used otherwise.
        int wxVersion = WXApi.INSTANCE.getWXAppSupportAPI();
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(activity.getResources().getString(
                    R.string.wxapp_not_installed));
            dismissMoreMenu();

        } else if (wxVersion < 553779201) {
            ToastUtil.showToast(activity.getResources().getString(
                    R.string.share_wx_friends_not_support));
            dismissMoreMenu();
        } else {
            WeChatShareHelper helper = new WeChatShareHelper(activity, 1);
            helper.share(forwardInfo);
            dismissMoreMenu();
        }
    }

    private void dismissMoreMenu() {
        // Every dismissal through here animates the whole content panel out and then dismisses the
        // fragment.
        hideMoreMenu(contentLayout, true);
    }

    /**
     * Checks whether the feed is in one of the locally stored to-top records.
     */
    private boolean isToTopFeed(String feedId) {
        NeoLog.debug("TAG", "feedId==" + feedId);
        String jsonOne = SecurePrefs
                .getPrivateString(XApplication.getContext(),
                        "last_to_top_key", "");
        String jsonTwo = SecurePrefs
                .getPrivateString(XApplication.getContext(),
                        "earlest_to_top_key", "");
        boolean isToTop = false;
        if (!MentionJsonUtils.isEmpty(jsonOne)) {
            Map<String, Integer> mapOne = MentionJsonUtils.parseJsonMap(jsonOne);
            if (mapOne.containsKey(feedId)) {
                isToTop = true;
                return isToTop;
            }
        }
        if (!MentionJsonUtils.isEmpty(jsonTwo)) {
            Map<String, Integer> mapTwo = MentionJsonUtils.parseJsonMap(jsonTwo);
            if (mapTwo.containsKey(feedId)) {
                isToTop = true;
                return isToTop;
            }
        }
        return isToTop;
    }

    @Override
    public void showToTopResult(String result) {
        NeoLog.info(TAG, "refreshToTop successful");
        NeoLog.debug(TAG, "refreshToTopView" + result);
        if ("0".equals(result)) {
            if (homeToTopView.getText().toString().
                    equals(activity.getResources().getString(R.string.cancel_home_to_top))) {
                ToastUtil.showToast(R.string.succeed_cancel_homt_to_top);
            } else {
                // 此处是显示置顶时的 Toast
                ToastUtil.showToast(R.string.succeed_home_to_top);
            }
        } else if ("9040".equals(result)) {
            // 奖励置顶数量不够
            showToTopFailedDialog();
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
        dismissMoreMenu();
        presenter.onUpdate();
    }

    @Override
    public void setPresenter(FeedToTopContract.FeedToTopPresenterApi presenter) {

    }

    @Override
    public boolean isAttached() {
        return false;
    }

    /**
     * Builds the image card. It sizes the cover, chooses single or multi layout from the photo
     * count, fills in the subject label, avatar, nickname and QR code, and starts the readiness
     * poll.
     */
    private void populateContent() {
        loadedImages = new HashMap<>();

        int photoCount = feed.getPhotos() == null ? 0 : feed.getPhotos().size();
        // Computed once per instance. Example: height 1920 px at density 3 gives 140dp = 420, 12dp
        // = 36 and 10dp = 30, so single = 1434; subtracting 105dp = 315 as well gives multi =
        // 1119.
        if (singlePhotoMaxHeight <= 0) {
            final int deviceHeight = XApplication.getDeviceHeight();
            int tabHeight = CommonUtils.dipToPx(activity, 140);
            int circleTabHeight = CommonUtils.dipToPx(activity, 105);
            int alphaMarginHeight = CommonUtils.dipToPx(activity, 12);
            int photoImageTextLayoutHeight = CommonUtils.dipToPx(activity, 10);
            singlePhotoMaxHeight = deviceHeight - tabHeight - alphaMarginHeight - photoImageTextLayoutHeight;
            multiPhotoMaxHeight = deviceHeight - tabHeight - circleTabHeight - alphaMarginHeight - photoImageTextLayoutHeight;
            NeoLog.info(TAG, "setupView mSinglePhotoMaxHeight:" + singlePhotoMaxHeight +
                    ";mMultiPhotoMaxHeight:" + multiPhotoMaxHeight);
        }

        iCardView = rootView.findViewById(R.id.i_card_view);
        cardBackView = (ImageView) rootView.findViewById(R.id.iv_feed_share_card_back);
        singleCoverView = (ImageView) rootView.findViewById(R.id.cover);
        NeoLog.debug(TAG, "CoverDetailWidth" + feed.getCoverWidth());
        NeoLog.debug(TAG, "CoverDetailHeight" + feed.getCoverHeight());
        // The first sizing uses the cover metadata; ImageLoadCallback sizes it again from the real
        // bitmap once it loads.
        resizeCover(feed.getCoverWidth(), feed.getCoverHeight());
        feedDisplayer = (FeedDisplayer) rootView.findViewById(R.id.feed_displayer);
        generateLayout = rootView.findViewById(R.id.generate_layout);
        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        qrCodeView = (ImageView) rootView.findViewById(R.id.qr_code);
        nicknameView = (TextView) rootView.findViewById(R.id.nickname);
        feedTitleView = (CustomTextView) rootView.findViewById(R.id.feed_title);
        modeChangeLayout = rootView.findViewById(R.id.mode_change);
        singleModeView = (TextView) rootView.findViewById(R.id.single_mode);
        multiModeView = (TextView) rootView.findViewById(R.id.multi_mode);

        cardBackView.setOnClickListener(this);
        singleModeView.setOnClickListener(this);
        multiModeView.setOnClickListener(this);

        iCardView.setOnClickListener(this);
        NeoLog.info(TAG, "photoCount:"+photoCount);
        // Feeds with more than one photo default to the grid with the mode switch shown. Others
        // show only the cover and hide the switch.
        if (photoCount > 1) {
            singleCoverView.setVisibility(View.GONE);
            feedDisplayer.setVisibility(View.VISIBLE);
            feedDisplayer.displayFeedWithState(feed, true, true);
            modeChangeLayout.setVisibility(View.VISIBLE);
            multiModeView.setSelected(true);
            singleModeView.setSelected(false);
        } else {
            modeChangeLayout.setVisibility(View.GONE);
            singleCoverView.setVisibility(View.VISIBLE);
            feedDisplayer.setVisibility(View.GONE);
            ImageLoader.INSTANCE.displayImage(activity, singleCoverView, feed.getCoverUrl(),
                    ImageOptions.configOptions(Bitmap.Config.ARGB_8888), new ImageLoadCallback(feed.getCoverUrl()));
            multiModeView.setSelected(false);
            singleModeView.setSelected(true);
        }
        bindSubjectLabel(feed, feedTitleView);
        ImageLoader.INSTANCE.displayImage(activity, avatarView, feed.getUser().getAvatarUrl(),
                ImageOptions.avatarOptions(), null);
        nicknameView.setText(feed.getUser().getDisplayName());

        int qrCodeSize = CommonUtils.dipToPx(activity, 68);
        // The QR code encodes feed.getLocation2 at a 68dp square and is part of the captured card.
        Bitmap bc = com.github.shenyuanqing.zxingsimplify.zxing.encoding.EncodingUtils.createQRCode(feed.getLocation2(), qrCodeSize, qrCodeSize, null);
        qrCodeView.setImageBitmap(bc);

        // The first poll runs one second after the content is built.
        scheduleCardCheck();
    }

    /**
     * The subject label comes from the feed's own topic when it has both an id and a name, then
     * from the circle topic item. Otherwise only tags with mentions are shown. The feed's topic
     * must be non-null.
     */
    private void bindSubjectLabel (Feed item, CustomTextView contentView) {
        String subjectId = item.getTopic().getSubjectId();
        String subjectName = item.getTopic().getName();
        if (!TextUtils.isEmpty(subjectId) && !TextUtils.isEmpty(subjectName)) {
            NeoLabel label = new NeoLabel();
            label.setSubjectId(subjectId);
            label.setName(subjectName);
            contentView.setLabelContent(label, item.getTags(), item.getAtUsers());
        } else if (topicItem != null && !TextUtils.isEmpty(topicItem.getTopic().getSubjectId())
                 && !TextUtils.isEmpty(topicItem.getTopic().getName())) {
            NeoLabel label = new NeoLabel();
            label.setSubjectId(topicItem.getTopic().getSubjectId());
            label.setName(topicItem.getTopic().getName());
            contentView.setLabelContent(label, item.getTags(), item.getAtUsers());
        } else {
            NeoLog.debug(TAG, item.getAddress() + "no subject");
            contentView.setAtContent(item.getTags(), item.getAtUsers());
        }
    }

    private void scheduleCardCheck() {
        // Each call queues another poll message. Pending polls from earlier calls are not removed,
        // so after a mode switch more than one may run.
        handler.sendEmptyMessageDelayed(refreshWhat, refreshDelayMillis);
    }

    /**
     * populateContent passes the feed's cover width and height, and the load callback passes the
     * bitmap's real width and height, which then resizes the cover again.
     */
    private void resizeCover(int rawWidth, int rawHeight) {
        // A zero or negative dimension leaves the current layout height unchanged.
        if (rawWidth <= 0 || rawHeight <= 0) {
            NeoLog.error(TAG, "Invalid cover size.");
            return;
        }
        final float coverHeight = calcCoverHeight(rawWidth, rawHeight);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) singleCoverView.getLayoutParams();
        layoutParams.height = (int) coverHeight;
        singleCoverView.setLayoutParams(layoutParams);
    }

    private float calcCoverHeight(int width, int height) {
        // Scales the image to the device width while keeping its aspect ratio, then caps it.
        // Example: width 1080 and an 800x1200 cover give 1620, capped to 1434 in the example
        // above; a 1000x500 cover gives 540.
        int h = (int) (((float) XApplication.getDeviceWidth()) / width * height);
        return h > singlePhotoMaxHeight ? singlePhotoMaxHeight : h;
    }

    /**
     * Runs on the thread that created the fragment. refreshWhat polls every second until the card
     * is ready and then captures it. saveImageWhat receives the written PNG path and routes it by
     * the view id in arg1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case refreshWhat:
                    if (isCardReady()) {
                        // A null capture leaves the previous preview in place, and no further poll
                        // is scheduled.
                        cardBitmap = BitmapUtil.captureView(generateLayout);
                        if (cardBitmap != null) {
                            imageCardView.setImageBitmap(cardBitmap);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(refreshWhat, refreshDelayMillis);
                    }
                    break;
                case saveImageWhat:
                    // The in-flight count drops before the path is checked, so a failed write
                    // still lets the next card share through.
                    runningCount--;
                    if (msg.obj == null) {
                        NeoLog.error(TAG, "Handle image card share with a invalid path.");
                        break;
                    }
                    String path = (String) msg.obj;
                    // arg1 is the id of the view that started saveAndShareCard; an id not listed
                    // here is ignored.
                    switch (msg.arg1) {
                        case R.id.more_share_sina:
                            shareImageToWeibo(path);
                            break;
                        case R.id.more_share_weixinfriend:
                            shareImageToWeChatTimeline(path);
                            break;
                        case R.id.more_share_weixin:
                            shareImageToWeChat(path);
                            break;
                        case R.id.more_share_qq:
                            shareImageToQQ(path);
                            break;
                        case R.id.more_share_neoshare:
                            shareImageToNeoShare(path);
                            break;
                        case R.id.tv_share_save:
                            saveToGallery(path);
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * In multi mode, readiness means the grid reports all items loaded. In single mode, it means
     * the cover URL is stored as true. A failed or pending load returns false, and the poll tries
     * again.
     */
    private boolean isCardReady() {
        boolean result = false;
        if (singleCoverView.getVisibility() != View.VISIBLE) {
            result = feedDisplayer.hasAllItemsLoaded();
        } else {
            if (loadedImages.containsKey(feed.getCoverUrl())) {
                result = loadedImages.get(feed.getCoverUrl());
            } else {
                result = false;
            }
        }
        NeoLog.debug(TAG, "是否准备好生成图卡:" + result);
        return result;
    }

    private void saveAndShareCard(final int viewId) {
        // Only one card write runs at a time; taps during a write are logged and dropped.
        if (runningCount > 0) {
            NeoLog.error(TAG, "option abandoned. runningCount: " + runningCount);
            return;
        }

        // No captured card means the images are not ready or a mode switch just cleared the card,
        // so the user sees a load-failure toast.
        if (cardBitmap == null) {
            ToastUtil.showToast(R.string.fedd_card_load_fail);
            return;
        }

        runningCount++;
        // The file name comes from the cover URL and the current layout, so single and multi cards
        // of the same feed get different files.
        final String path = resolveImagePath(feed.getCoverUrl());
        NeoLog.info(TAG, "saveToShare path:" + path);
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            if (file.exists()) {
                // Any earlier card at that path is deleted so the new PNG replaces it.
                file.delete();
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Checked again on the worker, because the main thread clears cardBitmap on a
                    // mode switch.
                    if (cardBitmap == null) {
                        return;
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        boolean written = cardBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        // The message is sent only after compress returns, without a path when the
                        // write failed. If writing throws, no message is sent and runningCount
                        // stays raised.
                        Message msg = handler.obtainMessage(saveImageWhat);
                        msg.arg1 = viewId;
                        msg.obj = written ? path : null;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        NeoLog.info(TAG, "saveToShare exception:" + e.getMessage());
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            };
            thread.start();
        }
        // The panel starts closing without waiting for the write to finish.
        dismissMoreMenu();
    }

    /**
     * Picks where the card PNG goes. Whether or not the URL names an existing local file, a temp
     * path keyed by "single" or "multi" and the URL is used, so the source file is never
     * overwritten. Returns null for a null URL.
     */
    private String resolveImagePath(String url) {
        String result = null;
        if (url == null) {
            return result;
        }

        result = CommonUtils.getTempPathFor(singleCoverView.getVisibility() == View.VISIBLE ? "single" : "multi", url);
        return result;
    }

    private void saveToGallery(String path) {
        // An empty path gets the save-error toast. Otherwise a media-scanner broadcast asks the
        // system to index the new PNG.
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showToast(R.string.save_error);
        } else {
            ToastUtil.showToast(R.string.save_message);
            File file = new File(path);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(file)));
        }
    }

    /**
     * Sends the card as a type 8 message whose id and title are the current user's uid and
     * nickname; the PNG path travels in extraText to the follower picker.
     */
    private void shareImageToNeoShare(String path) {
        NeoLog.debug("ldd", "shareToNeoShare path==" + path);
        if (!TextUtils.isEmpty(path)) {
            Bundle bundle = new Bundle();
            NeoShareToMsg msg = new NeoShareToMsg();
            msg.type = 8;
            msg.id = AccountPrefs.getAppUid(activity);
            msg.title = AccountPrefs.getNickName(activity);
            msg.extraText = path;
            bundle.putParcelable("neoShareToMsg", msg);
            Intent intent = new Intent(activity, FansAndFollowersActivity.class);
            intent.putExtra("nickName", msg.title);
            intent.putExtra("userId", msg.id);
            intent.putExtra("type", 1);
            intent.putExtra("neoShareToChooseUser", true);
            intent.putExtra("neoShareToBundle", bundle);
            activity.startActivity(intent);
            dismiss();
        }
    }

    /**
     * The timeline image share goes by file path with an 80x80 thumbnail. It needs WeChat
     * installed and an API level at the timeline threshold, and stops if the image object fails
     * checkArgs.
     */
    private void shareImageToWeChatTimeline(String path) {
        if (!isWeChatInstalled()) {
            return;
        }
        if (!isWeChatFriendsSupported()) {
            return;
        }

        WXMediaMessage msg = null;
        SendMessageToWX.Req req = null;

        // 分享单图 request

        NeoLog.debug(TAG, "shareToWeChatTimeLineSingle filePathName:" + path);
        if (!TextUtils.isEmpty(path)) {
            msg = new WXMediaMessage();
            WXImageObject imageObject = new WXImageObject();
            imageObject.setImagePath(path);
            msg.mediaObject = imageObject;
            Bitmap bmp = BitmapFactoryInstrumentation.decodeFile(path);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);
            msg.thumbData = BitmapUtil.bitmapToBytes(thumbBmp, true);
            if (!imageObject.checkArgs()) {
                NeoLog.debug(TAG, "Invalid imageObject, cancel Share !");
                return;
            }
            req = new SendMessageToWX.Req();
            req.transaction = buildTransactionId("1:");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            WXApi.INSTANCE.sendReq(req);
        }
    }

    /**
     * share image to WeChat
     *
     * @param path local path of the image
     */
    public void shareImageToWeChat(String path) {
        if (!isWeChatInstalled()) {
            return;
        }

        WXMediaMessage msg = null;
        SendMessageToWX.Req req = null;

        if (!TextUtils.isEmpty(path)) {
            msg = new WXMediaMessage();
            Bitmap bmp = BitmapFactoryInstrumentation.decodeFile(path);
            WXImageObject imageObject = new WXImageObject(bmp);
            msg.mediaObject = imageObject;
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
            msg.thumbData = BitmapUtil.bitmapToBytes(thumbBmp, true);
            req = new SendMessageToWX.Req();
            req.transaction = buildTransactionId("img");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;

            WXApi.INSTANCE.sendReq(req);
        }
    }

    private String buildTransactionId(String type) {
        // The id is the prefix followed by the current time in epoch milliseconds, or only the
        // time when the prefix is null.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + String.valueOf(System.currentTimeMillis());
    }

    /**
     * share image to QQ
     *
     * @param path local path of the image
     */
    public void shareImageToQQ(String path) {
        if (!PackageUtils2.isPackageInstalled(
                XApplication.getContext(), "com.tencent.mobileqq")) {
            ToastUtil.showToast(XApplication.getContext()
                    .getString(R.string.msg_qq_not_install));
            return;
        }

        if (!TextUtils.isEmpty(path)) {
            Bundle params = new Bundle();
            params.putString("imageLocalUrl", path);
            params.putInt("req_type", 5);
            tencent.shareToQQ(activity, params, new IUiListener() {

                @Override
                public void onError(UiError uiError) {
                    ToastUtil.showToast(R.string.share_fail);
                }

                @Override
                public void onComplete(Object value) {
                    ToastUtil.showToast(R.string.share_success);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Needs a Weibo client that supports the share API, otherwise it shows a toast. The PNG is
     * decoded into an ImageObject and sent with a time-based transaction id.
     */
    public void shareImageToWeibo(String path) {
        NeoLog.info(TAG, "shareToSina");
        if (weiboApi.isWeiboAppSupportAPI()) {
            NeoLog.info(TAG, "shareToSina 1");
            if (!TextUtils.isEmpty(path)) {
                WeiboMessage weiboMessage = new WeiboMessage();
                ImageObject imageObject = new ImageObject();
                imageObject.setImageObject(BitmapFactoryInstrumentation.decodeFile(path));
                weiboMessage.mediaObject = imageObject;
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;
                weiboApi.sendRequest(activity, request);
            }
        } else {
            ToastUtil.showToast(R.string.weibo_uninstalled);
        }
    }

    /**
     * Shows the not-installed toast and returns false when WeChat is absent.
     */
    private boolean isWeChatInstalled() {
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(XApplication.getContext().getResources()
                    .getString(R.string.wxapp_not_installed));
            return false;
        }
        return true;
    }

    /**
     * Uses the same API level threshold as the link timeline share and shows its not-supported
     * toast.
     */
    private boolean isWeChatFriendsSupported() {
        if (WXApi.INSTANCE.getWXAppSupportAPI()
                < 553779201) {
            ToastUtil.showToast(XApplication.getContext().getResources()
                    .getString(R.string.share_wx_friends_not_support));
            return false;
        }
        return true;
    }

    /**
     * Records each cover URL's load outcome in loadedImages for isCardReady, and resizes the cover
     * to the real bitmap's proportions.
     */
    private class ImageLoadCallback implements LoadCallback<Bitmap> {

        private String imagePath;

        public ImageLoadCallback(String path) {
            this.imagePath = path;
        }

        @Override
        public void onStart2() {
            NeoLog.debug(TAG, "onLoadStart:" + imagePath);
        }

        @Override
        public void onResourceReady(Bitmap bitmap) {
            NeoLog.debug(TAG, "onLoadComplete:" + imagePath);
            if (bitmap != null) {
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                NeoLog.debug(TAG, "onLoadComplete Bitmap width:" + bitmapWidth);
                NeoLog.debug(TAG, "onLoadComplete Bitmap height:" + bitmapHeight);
                // The URL is marked loaded before the resize; the next poll can capture the card
                // only after the new height has been laid out.
                loadedImages.put(imagePath, true);
                resizeCover(bitmapWidth, bitmapHeight);
            }

        }

        @Override
        public void onFailure(Exception e) {
            NeoLog.debug(TAG, "onLoadFail:" + imagePath);
            // A failed load stays false, so single-mode polling continues until the view is
            // detached.
            loadedImages.put(imagePath, false);
        }
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getName());
    }

    @Override
    public void onDetach() {
        if (handler != null) {
            // Removes pending polls and save results so the handler stops touching views and the
            // activity after detach. A card share still waiting for its save message is dropped as
            // well.
            handler.removeCallbacksAndMessages(null);
        }
        NeoLog.debug(TAG, "从Activity分离");
        super.onDetach();
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}

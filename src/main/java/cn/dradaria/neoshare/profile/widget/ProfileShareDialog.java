/*
 * Shares a user profile either as a link or as a generated image card, to in-app messaging, Weibo,
 * a WeChat chat or the timeline, QQ, the clipboard or the gallery. onCreate reads the ForwardInfo,
 * message and share type from the arguments. onCreateView binds the panel and fills the card
 * layout from the User, and a Handler polls once a second until the cover image has settled, then
 * captures the card into cardBitmap. In link mode a channel tap shares the ForwardInfo directly.
 * In card mode the tap writes cardBitmap to a file on a worker thread, and the Handler's save-done
 * message routes the path to the chosen channel, with shareMode, runningCount and the loaded-image
 * map as the state these paths share.
 */
package cn.dradaria.neoshare.profile.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.ForwardEditActivity;
import cn.dradaria.neoshare.profile.view.FansAndFollowersActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.ShareActivity;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.widget.FeedCoverView;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.github.shenyuanqing.zxingsimplify.zxing.Activity.CaptureActivity;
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
import java.util.HashMap;
import java.util.Map;

import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.PackageUtils2;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.sharesdk.WeiboShareHelper;
import cn.dradaria.neoshare.sharesdk.WeChatShareHelper;
import cn.dradaria.neoshare.login.AccountPrefs;

/**
 * Dialog fragment that is also the click listener for the buttons in its layout; onClick
 * dispatches on the view id, and the same ids travel as arg1 of the save-done message so a card
 * share resumes at the right channel after the file is written.
 */
@Instrumented
public class ProfileShareDialog extends DialogFragment implements
        OnClickListener {
    /**
     * Also used as the fragment tag, so showDialog can find an instance already registered in the
     * FragmentManager.
     */
    private static final String TAG = ProfileShareDialog.class
            .getSimpleName();

    private View rootView;
    private Activity activity;

    private LinearLayout contentLayout;
    private TextView titleView;

    // 图卡和分享链接二选一
    private LinearLayout switchLayout;
    private LinearLayout imageCardLayout;
    private LinearLayout linkLayout;

    private ImageView cardImageView;
    private TextView saveView;
    private FeedCoverView coverView;
    private CustomTextView linkContentView;
    private TextView imageCardTitle;

    private View shareView;
    private View moreView;
    private View neoShareView;
    private View sinaShareView;
    private View weChatShareView;
    private View weChatFriendView;
    private View qqShareView;
    private View copyLinkView;

    /**
     * Read from the arguments in onCreate; for share type 7 several link shares change its target
     * or image URL in place before handing it on.
     */
    private ForwardInfo forwardInfo;
    /**
     * May be null; when it is, the in-app share entry is hidden in both modes.
     */
    private NeoShareToMsg neoShareMsg;
    /**
     * Caller-supplied kind of share: 1 selects the own-profile wording on the card, 7 switches
     * several link shares to fixed app links, and trackShareType and chooseNeoShareUser each
     * accept only some values.
     */
    private int shareType;

    private User user;
    private Tencent tencentApi;
    private IWeiboShareAPI weiboApi;

    private View cardView;
    private TextView scanView;
    private TextView saveCardView;
    private View generateLayout;
    private CircleView avatarView;
    private ImageView qrCodeView;
    private TextView nameView;
    private TextView recommendView;
    private TextView signView;
    private TextView medalView;
    private TextView certificationView;
    private ImageView cardImage;
    private ImageView cardBackView;
    private TextView cardTitleView;
    private TextView worksView;
    /**
     * Upper bound in pixels for the cover image height, computed once in initCardViews;
     * computeCardHeight clamps to it.
     */
    private int maxCardHeight;
    /**
     * Snapshot of generateLayout taken once the card is ready; it stays null until then, and
     * saveCard refuses to run while it is null.
     */
    private Bitmap cardBitmap;

    /**
     * Values stored in shareMode; onClick only acts on channel taps for these two values.
     */
    private final int MODE_CARD = 1;
    private final int MODE_LINK = 0;

    private int shareMode = MODE_LINK;// 记录当前分享模式
    /**
     * Cover thumbnail URL chosen in fillCardData. A blank value means the default cover is shown
     * and the card counts as ready at once. It is also the base for the saved file name.
     */
    private String cardImageUrl;
    /**
     * Keyed by image URL; an entry set to true means the loader has finished with that URL,
     * whether it succeeded or failed.
     */
    private Map<String, Boolean> loadedImages;
    /**
     * Number of card saves in flight; saveCard raises it and the save-done message lowers it, so a
     * second tap while it is above zero is dropped.
     */
    private int runningCount = 0;

    /**
     * MSG_CHECK_CARD drives the readiness poll and MSG_SAVE_DONE carries a saved card path back to
     * the Handler's thread; CHECK_DELAY_MS is the poll interval.
     */
    private final int MSG_CHECK_CARD = 101;
    private final int MSG_SAVE_DONE = 102;
    private final int CHECK_DELAY_MS = 1000;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment; onDetach removes all its pending messages.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_CARD:
                    // The check re-posts itself until the card is ready, so the capture happens
                    // once, after the cover has loaded or fallen back; later cover changes are not
                    // captured again.
                    if (isCardReady()) {
                        captureCard();
                        if (cardBitmap != null) {
                            // Shows the captured card as the thumbnail on the card-mode tab.
                            cardImageView.setImageBitmap(cardBitmap);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_CHECK_CARD,
                                CHECK_DELAY_MS);
                    }
                    break;
                case MSG_SAVE_DONE:
                    // Lowered before the null check, so a save that posted no path still frees the
                    // single save slot.
                    runningCount --;
                    if(msg.obj == null) {
                        NeoLog.error(TAG, "Handle image card share with a invalid path.");
                        break;
                    }
                    String filePath = (String) msg.obj;
                    // arg1 is the id of the view that started saveCard and picks the channel; both
                    // save ids end in the gallery.
                    switch (msg.arg1) {
                        case R.id.more_share_neoshare:
                            shareToNeoShare(filePath);
                            break;
                        case R.id.more_share_sina:
                            shareImageToWeibo(filePath);
                            break;
                        case R.id.more_share_weixin:
                            shareImageToWeChat(filePath);
                            break;
                        case R.id.more_share_weixinfriend:
                            shareImageToWeChatTimeline(filePath);
                            break;
                        case R.id.more_share_qq:
                            shareImageToQQ(filePath);
                            break;
                        case R.id.tv_business_card_save:
                        case R.id.tv_share_save:
                            saveToGallery(filePath);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reuses an instance already registered under TAG instead of creating a second one; the reused
     * instance keeps the arguments it was created with, so the parameters passed here are not
     * applied in that branch.
     */
    public static void showDialog(FragmentManager fm, ForwardInfo forwardInfo,
                                  NeoShareToMsg neoShareMsg, int shareType) {
        ProfileShareDialog info = (ProfileShareDialog) fm.findFragmentByTag(TAG);

        if (info == null) {
            newInstance(forwardInfo, neoShareMsg, shareType).show(fm, TAG);
            NeoLog.debug(TAG, "SHOW UP 1");
        } else {
            NeoLog.debug(TAG, "SHOW UP 2");
            info.show(fm, TAG);
        }
    }

    /**
     * Packs the three values into the arguments Bundle under the keys onCreate reads back, so they
     * survive the fragment being recreated.
     */
    public static ProfileShareDialog newInstance(ForwardInfo forwardInfo,
                                                 NeoShareToMsg neoShareMsg, int shareType) {
        Bundle args = new Bundle();
        args.putParcelable("forwardInfo", forwardInfo);
        args.putParcelable("neoShareToMsg", neoShareMsg);
        args.putInt("shareType", shareType);
        ProfileShareDialog fragment = new ProfileShareDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached because later callbacks, such as auth results, animation ends and save results,
        // use it for intents, resources and toasts.
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // These keys must match the ones written in newInstance.
        forwardInfo = getArguments().getParcelable("forwardInfo");
        shareType = getArguments().getInt("shareType");
        neoShareMsg = getArguments().getParcelable("neoShareToMsg");

        if (forwardInfo != null) {
            user =forwardInfo.getUser();
        }
        // Without both a ForwardInfo and its User the dialog closes itself; the trace is ended on
        // this early path too, so each start has a matching end.
        if (forwardInfo == null || user == null) {
            NeoLog.error(TAG, "Invalid param.");
            dismiss();
            ActivityInfo.endCreateFragment(getClass().getName());
            return;
        }
        // Both SDK clients are created only on the valid path. The QQ client serves
        // shareImageToQQ, and the Weibo client, registered right after creation, serves both the
        // link and the image shares.
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID",
                activity.getApplicationContext());
        weiboApi = WeiboShareSDK.createWeiboAPI(activity,
                "YOUR_WEIBO_APP_KEY");
        weiboApi.registerApp();
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        NeoLog.debug(TAG, "对象：" + this);
        rootView = inflater.inflate(R.layout.layout_dialog_profile_share,
                container, false);

        // Repeats the onCreate check because bindViews and initCardViews dereference forwardInfo
        // and user; the inflated but unbound root is still returned so the framework receives a
        // view.
        if (forwardInfo == null || user == null) {
            NeoLog.error(TAG, "Invalid param.");
            dismiss();
            ActivityInfo.endTraceFragment(getClass().getName());
            return rootView;
        }
        // bindViews must run before initCardViews, which ends by filling the card and starting the
        // readiness poll.
        bindViews();
        initCardViews();
        ActivityInfo.endTraceFragment(getClass().getName());
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back closes the card preview if it is showing; otherwise it plays the exit animation and
        // then dismisses. cardView is assigned in initCardViews.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                if (cardView.getVisibility() == View.VISIBLE) {
                    animateCardOut(cardView, false);
                    cardView.setVisibility(View.GONE);
                } else {
                    dismissWithAnimation();
                }
            }

        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel and outside touch turned off, the dialog closes only through this class's
        // own paths: back, a tap on the dimmed area, or a finished share.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.DailyBonusDialogTheme;
    }

    /**
     * Removing the fragment first lets an instance that is already added be shown again instead of
     * being added twice; any exception, such as a commit after state was saved, is printed and
     * swallowed.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(this).commitAllowingStateLoss();
            super.show(manager, tag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the panel views, wires the listeners and picks the starting mode; it reads
     * forwardInfo and user, so both must be non-null.
     */
    private void bindViews() {
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        titleView = (TextView) rootView
                .findViewById(R.id.tv_profile_share_title);
        switchLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_share_switch);
        imageCardLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_share_iamge_card);
        linkLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_share_link);
        imageCardTitle = (TextView) rootView
                .findViewById(R.id.tv_profile_share_iamge_card);
        cardImageView = (ImageView) rootView
                .findViewById(R.id.iv_profile_share_iamge_card);
        coverView = (FeedCoverView) rootView
                .findViewById(R.id.fcv_profile_share_link);
        linkContentView = (CustomTextView) rootView
                .findViewById(R.id.ctv_profile_share_link);
        saveView = (TextView) rootView.findViewById(R.id.tv_share_save);

        imageCardLayout.setOnClickListener(this);
        linkLayout.setOnClickListener(this);
        saveView.setOnClickListener(this);

        // The link tab previews the share description, with the profile avatar as its cover.
        linkContentView.setContent(forwardInfo.getDescription());

        coverView.setImageUrl(user.getAvatarUrl());

        shareView = rootView.findViewById(R.id.share_view);
        moreView = rootView.findViewById(R.id.more_view);
        neoShareView = rootView.findViewById(R.id.more_share_neoshare);
        sinaShareView = rootView.findViewById(R.id.more_share_sina);
        weChatFriendView = rootView.findViewById(R.id.more_share_weixinfriend);
        weChatShareView = rootView.findViewById(R.id.more_share_weixin);
        qqShareView = rootView.findViewById(R.id.more_share_qq);
        copyLinkView = rootView.findViewById(R.id.more_copy_link);

        // supportsCard always returns true, so card mode is always the starting mode and the plain
        // title stays hidden.
        if (supportsCard()) {
            titleView.setVisibility(View.GONE);
            switchLayout.setVisibility(View.VISIBLE);
            // The card tab is not yet selected at this point, so selectShareMode takes the branch
            // that leaves cardView alone; cardView is only assigned later, in initCardViews.
            selectShareMode(R.id.ll_profile_share_iamge_card);
        } else {
            titleView.setVisibility(View.VISIBLE);
            switchLayout.setVisibility(View.GONE);
            selectShareMode(R.id.ll_profile_share_link);
        }

        neoShareView.setOnClickListener(this);
        sinaShareView.setOnClickListener(this);
        weChatShareView.setOnClickListener(this);
        weChatFriendView.setOnClickListener(this);
        qqShareView.setOnClickListener(this);
        copyLinkView.setOnClickListener(this);

        // The alpha view is the dimmed area around the panel; a tap on it runs the animated
        // dismissal.
        rootView.findViewById(R.id.alpha).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ProfileShareDialog.class);
                dismissWithAnimation();
            }
        });
    }

    /**
     * Switches between the two tabs and records the result in shareMode; tapping the card tab
     * while it is already selected also opens the full preview.
     */
    private void selectShareMode(int id) {
        switch (id) {
            case R.id.ll_profile_share_iamge_card:
                if (imageCardLayout.isSelected()) {
                    // 再次点击图卡，显示预览图
                    cardView.setVisibility(View.VISIBLE);
                    animateCardIn(cardView);
                } else {
                    // The first entry into card mode shows the save button, and shows the in-app
                    // entry only when a message was supplied.
                    saveView.setVisibility(View.VISIBLE);
                    neoShareView.setVisibility(neoShareMsg == null ? View.GONE : View.VISIBLE);
                }
                imageCardLayout.setSelected(true);
                linkLayout.setSelected(false);
                imageCardTitle.setText(R.string.profile_share_card_preview);
                shareMode = MODE_CARD;
                break;
            case R.id.ll_profile_share_link:
                imageCardLayout.setSelected(false);
                linkLayout.setSelected(true);
                imageCardTitle.setText(R.string.profile_share_card);
                // The link tab also shows save, and a tap on save always saves the card image
                // whatever the mode.
                saveView.setVisibility(View.VISIBLE);
                if(neoShareMsg == null) {
                    neoShareView.setVisibility(View.GONE);
                } else {
                    neoShareView.setVisibility(View.VISIBLE);
                }
                shareMode = MODE_LINK;
                break;
            default:
                break;
        }
    }

    /**
     * Fixed to true, which makes card mode the default in bindViews.
     */
    private boolean supportsCard() {
        return true;
    }

    /**
     * Plays the enter animation on the target and fades the dim layer from 0 to half opacity over
     * 300 ms; fill-after keeps both at their end state.
     */
    private void animateCardIn(View target) {
        Animation inAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_enter_animation);
        inAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        inAnimation.setFillAfter(true);
        target.startAnimation(inAnimation);

        AlphaAnimation alpha = new AlphaAnimation(0, 0.5f);
        alpha.setDuration(300);
        alpha.setFillAfter(true);
        View alphaView = rootView.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(activity.getResources().getColor(R.color.master_bg));
        alphaView.startAnimation(alpha);
    }

    /**
     * Plays the exit animation on the target and fades the dim layer from half opacity to 0 over
     * 200 ms. shouldDismiss decides whether the fragment is dismissed when the fade ends, so the
     * preview can close while the dialog stays open.
     */
    private void animateCardOut(View target, final boolean shouldDismiss) {
        Animation outAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_exit_animation);
        outAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Not filled after, so the target goes back to its normal drawing once it is hidden or
        // dismissed.
        outAnimation.setFillAfter(false);
        target.startAnimation(outAnimation);

        AlphaAnimation alpha = new AlphaAnimation(0.5f, 0);
        alpha.setDuration(200);
        alpha.setFillAfter(true);
        alpha.setInterpolator(new AccelerateInterpolator());

        View alphaView = rootView.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(alpha);

        // The listener is set after startAnimation; the end callback comes from a later frame, so
        // it is still delivered.
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (shouldDismiss) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Every tap goes through here. When checkLoginAndNotify returns true the tap is dropped,
     * including mode switches and the preview back arrow.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        if (AccountPrefs.checkLoginAndNotify(activity)) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_profile_share_iamge_card:
                selectShareMode(R.id.ll_profile_share_iamge_card);
                break;
            case R.id.ll_profile_share_link:
                selectShareMode(R.id.ll_profile_share_link);
                break;
            case R.id.more_share_neoshare:
                // Each channel tap follows the same pattern. In link mode shouldBlockShare gates a
                // direct share. In card mode saveCard writes the image, and MSG_SAVE_DONE later
                // calls the matching image share with the file path.
                if (shareMode == MODE_LINK) {
                    if (shouldBlockShare()) {
                        break;
                    }
                    chooseNeoShareUser();
                } else if (shareMode == MODE_CARD) {
                    saveCard(R.id.more_share_neoshare);
                }
                break;
            case R.id.more_share_sina:
                if (shareMode == MODE_LINK) {
                    if (shouldBlockShare()) {
                        break;
                    }
                    shareToWeibo();
                } else if (shareMode == MODE_CARD) {
                    saveCard(R.id.more_share_sina);
                }
                break;
            case R.id.more_share_qq:
                if (shareMode == MODE_LINK) {
                    if (shouldBlockShare()) {
                        break;
                    }
                    shareToQQ();
                } else if (shareMode == MODE_CARD) {
                    saveCard(R.id.more_share_qq);
                }
                break;
            case R.id.more_share_weixin:
                if (shareMode == MODE_LINK) {
                    if (shouldBlockShare()) {
                        break;
                    }
                    shareLinkToWeChat();
                } else if (shareMode == MODE_CARD) {
                    saveCard(R.id.more_share_weixin);
                }
                break;
            case R.id.more_share_weixinfriend:
                if (shareMode == MODE_LINK) {
                    if (shouldBlockShare()) {
                        break;
                    }
                    shareLinkToWeChatTimeline();
                } else if (shareMode == MODE_CARD) {
                    saveCard(R.id.more_share_weixinfriend);
                }
                break;
            // Copy link ignores the mode and always copies the link.
            case R.id.more_copy_link:
                if (shouldBlockShare()) {
                    break;
                }
                copyLink();
                break;
            // Saves the card image in both modes; the result reaches saveToGallery.
            case R.id.tv_share_save:
                saveCard(R.id.tv_share_save);
                break;
            // The preview buttons only act while the preview is visible, because their click
            // listeners stay attached when it is hidden.
            case R.id.tv_business_card_scan:
                if (cardView.getVisibility() == View.VISIBLE) {
                    requestCameraPermission();
                }
                break;
            case R.id.tv_business_card_save:
                if (cardView.getVisibility() == View.VISIBLE) {
                    saveCard(R.id.tv_business_card_save);
                }
                break;
            // Hides the preview with its exit animation but keeps the dialog open; there is no
            // break, so control falls into default, which only breaks.
            case R.id.iv_profile_share_card_back:
                if (cardView.getVisibility() == View.VISIBLE) {
                    animateCardOut(cardView, false);
                    cardView.setVisibility(View.GONE);
                }
            default:
                break;
        }
    }

    /**
     * Opens the scanner at once if camera access is already granted; otherwise it asks with
     * request code 1, the code onRequestPermissionsResult handles.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.CAMERA }, 1);
        }
    }

    private void openScanner() {
        startActivity(new Intent(activity, CaptureActivity.class));
    }

    /**
     * Returns false only when checkLoginAndNotify returns false and forwardInfo is non-null. With
     * no forwardInfo it shows the sending toast and blocks; when the login check returns true it
     * blocks without a toast of its own.
     */
    private boolean shouldBlockShare() {
        boolean block = true;
        if (!AccountPrefs.checkLoginAndNotify(activity)) {
            if (forwardInfo == null) {
                ToastUtil.showToast(activity.getResources()
                        .getString(R.string.sending));
            } else {
                return false;
            }
            return true;
        }

        return block;
    }

    /**
     * Type 8 marks the message as an image share, with the file path carried in extraText. The
     * message object from the arguments is changed in place. This assumes neoShareMsg is non-null,
     * as card mode hides the entry when it is absent.
     */
    private void shareToNeoShare(String filePathName) {
        NeoLog.debug("dbg", "shareToNeoShare path==" + filePathName);
        // An empty path does nothing and leaves the dialog open.
        if (!TextUtils.isEmpty(filePathName)) {
            Bundle b = new Bundle();
            neoShareMsg.extraText = filePathName;
            neoShareMsg.type = 8;
            b.putParcelable("neoShareToMsg", neoShareMsg);
            Intent chooseIntent = new Intent(activity,
                    FansAndFollowersActivity.class);
            
            String nickName = AccountPrefs.getNickName(activity);
            String userId = AccountPrefs.getAppUid(activity);
            chooseIntent.putExtra("nickName", nickName);
            chooseIntent.putExtra("userId", userId);
            // Same extras as in chooseNeoShareUser, except that no follower count is passed.
            chooseIntent.putExtra("type", 1);
            chooseIntent.putExtra("neoShareToChooseUser", true);
            chooseIntent.putExtra("neoShareToBundle", b);
            activity.startActivity(chooseIntent);
            this.dismiss();
        }
    }

    /**
     * For the listed share types, opens the follower picker with the link message; any other type
     * opens nothing. The dialog is dismissed without animation in every case.
     */
    private void chooseNeoShareUser() {
        switch (shareType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            {
                Bundle b = new Bundle();
                b.putParcelable("neoShareToMsg", neoShareMsg);
                // The follower count is stored in prefs as a string; a value that does not parse
                // leaves 0, so "" or "1.2k" both give 0.
                int totalCount = 0;
                try {
                    totalCount = Integer.parseInt(AccountPrefs
                            .getUserFollows(activity));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                Intent chooseIntent = new Intent(activity,
                        FansAndFollowersActivity.class);

                String nickName = AccountPrefs.getNickName(activity);
                String userId = AccountPrefs.getAppUid(activity);
                chooseIntent.putExtra("nickName", nickName);
                chooseIntent.putExtra("userId", userId);
                chooseIntent.putExtra("type", 1);
                chooseIntent.putExtra("total_follower_count", totalCount);
                chooseIntent.putExtra("neoShareToChooseUser", true);
                chooseIntent.putExtra("neoShareToBundle", b);
                activity.startActivity(chooseIntent);
            }
            break;
            default:
                break;
        }
        this.dismiss();
    }

    /**
     * shouldBlockShare has already required a ForwardInfo, so the target URL lookup below has one
     * to read; an empty target URL makes it copy a fixed download link instead.
     */
    private void copyLink() {
        trackShareType();

        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(this.activity,
                    "copy_link",
                    forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.copyLinkForward();

        String link = !TextUtils.isEmpty(forwardInfo.getTargetUrl()) ? forwardInfo.getTargetUrl()
                : "http://app.vendor.example/download/download_app/5?m=4";
        CommonUtils.copyToClipboard(activity, link);
        this.dismissWithAnimation();
    }

    /**
     * Goes on to the link share only when the installed Weibo app supports the SDK API; otherwise
     * it shows a toast and the dialog stays open.
     */
    private void shareToWeibo() {

        if (weiboApi.isWeiboAppSupportAPI()) {
            shareLinkToWeibo();
        } else {
            ToastUtil.showToast(R.string.weibo_uninstalled);
        }
    }

    /**
     * Tracks the share, starts it and dismisses right away; an auth callback arrives later and
     * uses the cached activity, not the dialog.
     */
    private void shareLinkToWeibo() {
        trackShareType();

        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(this.activity,
                    "weibo",
                    forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.weiboForward();
        shareLinkToSina();
        dismissWithAnimation();
    }

    /**
     * Share type 7 replaces the ForwardInfo target URL with a fixed app page and shares through
     * WeiboShareHelper directly. Any other type first authorizes with Weibo and, on success, opens
     * the forward editor with the ForwardInfo and the sina channel.
     */
    private void shareLinkToSina() {
        if (shareType == 7) {
            if (weiboApi.isWeiboAppSupportAPI()) {
                forwardInfo
                        .setTargetUrl("http://a.app.qq.com/o/simple.jsp?pkgname=cn.dradaria.neoshare");
                WeiboShareHelper helper = new WeiboShareHelper();
                helper.shareToWeibo(activity, forwardInfo, null, weiboApi);
            } else {
                ToastUtil.showToast(R.string.weibo_uninstalled);
            }
        } else {

            WeiboAuthManager manager = WeiboAuthManager.getInstance();
            manager.authorize(activity, new WeiboCallbacks.AuthCallback() {

                @Override
                public void onSuccess(Oauth2AccessToken oauth2AccessToken) {

                    NeoLog.info(TAG,
                            "Oauth2AccessToken received");
                    Intent intent = new Intent(activity,
                            ForwardEditActivity.class);
                    intent.putExtra("forward",
                            "sina");
                    intent.putExtra("forwardinfo",
                            forwardInfo);
                    activity.startActivity(intent);
                }

                @Override
                public void onError() {
                    ToastUtil.showToast(R.string.weibo_auth_error);
                }

                @Override
                public void onCancel() {
                    NeoLog.info(TAG, "Oauth2AccessToken cancel");
                }
            });
        }

    }

    /**
     * QQ must be installed, checked by package name, before the link share runs.
     */
    private void shareToQQ() {

        if (!PackageUtils2.isPackageInstalled(XApplication.getContext(),
                "com.tencent.mobileqq")) {
            ToastUtil.showToast(XApplication.getContext().getString(
                    R.string.msg_qq_not_install));
        } else {
            shareLinkToQQ();
        }
    }

    /**
     * Share type 7 swaps the ForwardInfo image URL for a fixed icon before ShareActivity starts
     * with its default targets.
     */
    private void shareLinkToQQ() {
        trackShareType();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(this.activity,
                    "qq",
                    forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.qqForward();
        if (shareType == 7) {
            forwardInfo.setImageUrl("http://static-cdn.vendor.example/upload/assets/ic_launcher.png");
        }
        ShareActivity.startWithDefaultTargets(forwardInfo);
        dismissWithAnimation();
    }

    /**
     * Tracking runs before the install check, so a tap is counted even when WeChat is missing. The
     * dialog is dismissed only after the share goes to WeChatShareHelper, whose second argument is
     * 0 here and 1 in the timeline variant.
     */
    private void shareLinkToWeChat() {
        trackShareType();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(this.activity,
                    "wechat",
                    forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.weixinForward();
        WXApi wxApi = WXApi.INSTANCE;

        if (!wxApi.isWXAppInstalled()) {
            ToastUtil.showToast(activity.getResources().getString(
                    R.string.wxapp_not_installed));

        } else {
            if (shareType == 7) {
                forwardInfo.setImageUrl("app");
            }
            new WeChatShareHelper(activity,
                    0)
                    .share(forwardInfo);
            dismissWithAnimation();
        }
    }

    private void shareLinkToWeChatTimeline() {
        trackShareType();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(this.activity,
                    "wechat_timeline",
                    forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.weixinFriendForward();
        WXApi wxApi = WXApi.INSTANCE;
        // The timeline share also needs the installed app to report a support API level of at
        // least 553779201, the same threshold checkWeChatApiSupport uses.
        int supportApi = wxApi.getWXAppSupportAPI();

        if (!wxApi.isWXAppInstalled()) {
            ToastUtil.showToast(activity.getResources().getString(
                    R.string.wxapp_not_installed));

        } else if (supportApi < 553779201) {
            ToastUtil.showToast(activity.getResources().getString(
                    R.string.share_wx_friends_not_support));
        } else {
            if (shareType == 7) {
                forwardInfo.setImageUrl("app");
            }
            new WeChatShareHelper(activity,
                    1)
                    .share(forwardInfo);
            dismissWithAnimation();
        }
    }

    /**
     * Maps the share type to an analytics label. Types with no label, such as 8 and 9, send no
     * event, and a null forwardInfo skips the event as well.
     */
    private void trackShareType() {
        String type = null;
        switch (shareType) {
            case 1:
                type = "type_personal_me";
                break;
            case 2:
                type = "type_personal_other";
                break;
            case 3:
                type = "type_album";
                break;
            case 4:
                type = "type_contest";
                break;
            case 5:
                type = "type_circle_topic";
                break;
           case 7:
               type = "type_recommend_app";
               break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(type) && forwardInfo != null) {
            EventTracker.ShareEvents.trackShare(this.activity, type,
                    forwardInfo.getFeedId());
        }
    }

    /**
     * Fades out the whole panel and dismisses once the dim layer's fade ends.
     */
    private void dismissWithAnimation() {
        animateCardOut(contentLayout, true);
    }

    /**
     * Binds the card views, then fills them and schedules the first readiness check; loadedImages
     * is created here, before fillCardData starts any load that writes to it.
     */
    private void initCardViews() {
        loadedImages = new HashMap<String, Boolean>();

        // Computed once per instance as screen height, less the status bar, less 50 + 29 + 97 +
        // 130 = 306 dp. For example, 1920 px with a 72 px status bar and a density of 3 gives 1920
        // - 72 - 918 = 930 px.
        if (maxCardHeight <= 0) {
            maxCardHeight = XApplication.getDeviceHeight()
                    - XApplication.getStatusBarHeight()
                    - CommonUtils.dipToPx(activity, 50)
                    - CommonUtils.dipToPx(activity, 29)
                    - CommonUtils.dipToPx(activity, 97)
                    - CommonUtils.dipToPx(activity, 130);
        }

        cardView = rootView.findViewById(R.id.i_card_view);
        cardBackView = (ImageView) rootView
                .findViewById(R.id.iv_profile_share_card_back);
        cardTitleView = (TextView) rootView
                .findViewById(R.id.tv_profile_share_card_title);
        cardImage = (ImageView) rootView
                .findViewById(R.id.siv_profile_share_card);
        scanView = (TextView) rootView.findViewById(R.id.tv_business_card_scan);
        saveCardView = (TextView) rootView
                .findViewById(R.id.tv_business_card_save);

        scanView.setOnClickListener(this);
        saveCardView.setOnClickListener(this);

        generateLayout = rootView.findViewById(R.id.generate_layout);
        avatarView = (CircleView)
                rootView.findViewById(R.id.cv_profile_share_card);
        qrCodeView = (ImageView)
                rootView.findViewById(R.id.tv_profile_share_card_qr_code);
        nameView = (TextView) rootView
                .findViewById(R.id.tv_profile_share_card_name);
        recommendView = (TextView) rootView
                .findViewById(R.id.tv_profile_share_card_recommend);
        signView = (TextView) rootView
                .findViewById(R.id.tv_profile_share_card_sign);
        medalView = (TextView) rootView.findViewById(R.id.tv_profile_share_card_medal);
        worksView = (TextView) rootView.findViewById(R.id.tv_profile_share_card_works);
        certificationView = (TextView) rootView
                .findViewById(R.id.tv_profile_share_card_certification);

        // The card root is itself a click target, and onClick ignores it because its id matches no
        // case.
        cardView.setOnClickListener(this);
        cardBackView.setOnClickListener(this);

        // The cover image is always visible here, which also makes getSavePath use the "single"
        // category.
        cardImage.setVisibility(View.VISIBLE);
        // Hidden by default; fillCardData shows it only when it has text for it.
        recommendView.setVisibility(View.GONE);


        fillCardData();
        scheduleCardCheck();
    }

    private void fillCardData() {
        NeoLog.debug(TAG, "user: " + user);
        if (user != null) {
            // Share type 1 selects the own-profile wording and every other type the wording for
            // another person; the default signature below follows the same rule.
            if (shareType == 1) {
                cardTitleView.setText(R.string.business_card_mine);
            } else {
                cardTitleView.setText(R.string.business_card_other);
            }
            if (user.getLatestPost() != null) {
                //推荐理由
                String rcmdReason = user.getLatestPost().getCoverUrl();
                // The recommendation line is filled from the latest post's getCoverUrl value,
                // formatted into the recommend string.
                if (!TextUtils.isEmpty(rcmdReason)) {
                    recommendView.setVisibility(View.VISIBLE);
                    String recommend = getResources().getString(R.string.profile_share_recomment,
                            rcmdReason);
                    recommendView.setText(recommend);
                } else {
                    recommendView.setVisibility(View.GONE);
                }

                //封面
                int width = XApplication.getDeviceWidth();
                // The thumbnail is requested at the device width. cardImageUrl takes it even when
                // it is blank, and a blank value marks the card ready and leads to a timestamp
                // file name later.
                String backimg = user.getLatestPost().getThumbnailUrl(width);
                cardImageUrl = backimg;
                if (isBlank(backimg)) {
                    showDefaultCover();
                } else {
                    int coverWidth = user.getLatestPost().getImageWidth();
                    int coverHeight = user.getLatestPost().getImageHeight();
                    // The initial height comes from the post's stated size; ImageLoadCallback sets
                    // it again from the decoded bitmap, and a failed load switches to the default
                    // cover.
                    applyCardHeight(coverWidth, coverHeight);
                    ImageLoader.INSTANCE.displayImage(activity, cardImage, backimg,
                            ImageOptions.configOptions(Bitmap.Config.ARGB_8888),
                            new ImageLoadCallback(backimg));
                }
            } else {
                // With no latest post there is no recommendation and the default cover is used;
                // cardImageUrl stays null, so the card counts as ready.
                recommendView.setVisibility(View.GONE);
                showDefaultCover();
            }
            //头像
            ImageLoader.INSTANCE.displayImage(activity, avatarView, user.getAvatarUrl(),
                    ImageOptions.avatarOptions(), null);

            //认证状态图标
            avatarView.setLevel(user.getLevel());

            //昵称
            nameView.setText(user.getNickName());

            //签名
            String signature = null;
            //个性签名为空
            if (TextUtils.isEmpty(user.getSignature())) {
                //自己分享空状态
                if (shareType == 1) {
                    signature = getResources().getString(R.string.default_my_sign);
                } else {
                    //他人分享空状态
                    signature = getResources().getString(R.string.default_ta_sign);
                }
            } else {
                //个性签名不为空
                signature = user.getSignature();
            }
            signView.setText(signature);

            //勋章
            medalView.setText(user.getBio());
            // The medal line shows the bio text, with a level icon on its left chosen by
            // setCreditLevelDrawable.
            setCreditLevelDrawable();

            worksView.setText(getResources().getString(R.string.profile_share_info,
                    user.getPictures(), user.getVipLevel()));

            // Level 0 hides the certification line. Level 1 shows the title, and level 2 shows it
            // only when points equals 3. Any other non-zero level shows the line with empty text.
            if (user.getLevel() == 0) {
                certificationView.setVisibility(View.GONE);
            } else { //认证信息
                String certificationDesc = "";
                if (user.getLevel() == 1) { //个人
                    certificationDesc = user.getTitle();
                } else if (user.getLevel() == 2 && user.getPoints() == 3) { //组织用户
                    certificationDesc = user.getTitle();
                }
                certificationView.setVisibility(View.VISIBLE);
                certificationView.setText(certificationDesc);
            }

            //二维码
            int qrWidth = CommonUtils.dipToPx(activity, 67);
            // The QR code encodes the home link as a 67 dp square bitmap, with no logo passed.
            String qrUrl = user.getHomeLink();
            Bitmap codeBitmap = com.github.shenyuanqing.zxingsimplify.zxing.encoding.EncodingUtils.createQRCode(qrUrl, qrWidth,
                    qrWidth, null);
            qrCodeView.setImageBitmap(codeBitmap);
        }

    }

    /**
     * Picks the icon from user.getAge() in bands: 1-4, 5-8, 9-12, 13-16, 17-20, 21-24, 25-29, and
     * 30 or more. For example, 10 falls in 9-12 and gets formal_level. Zero or a negative value
     * leaves drawable null, which clears the left icon.
     */
    private void setCreditLevelDrawable() {
        int creditLevel = user.getAge();
        NeoLog.debug("dbg","creditLevel=="+creditLevel);
        Drawable drawable = null;
        // 助理
        if (creditLevel >= 1 && creditLevel <= 4) {
            drawable = getResources()
                    .getDrawable(R.drawable.assistant_level);
        // 实习
        } else if (creditLevel > 4 && creditLevel <= 8) {
            drawable = getResources().getDrawable(R.drawable.practice_level);
        // 正式
        } else if (creditLevel > 8 && creditLevel <= 12) {
            drawable = getResources().getDrawable(R.drawable.formal_level);
        // 高级
        } else if (creditLevel > 12 && creditLevel <= 16) {
            drawable = getResources().getDrawable(R.drawable.senior_level);
        // 资深
        } else if (creditLevel > 16 && creditLevel <= 20) {
            drawable = getResources().getDrawable(R.drawable.advanced_level);
        // 主管
        } else if (creditLevel > 20 && creditLevel <= 24) {
            drawable = getResources().getDrawable(R.drawable.chief_level);
        // 至尊
        } else if (creditLevel > 24 && creditLevel <= 29) {
            drawable = getResources().getDrawable(R.drawable.top_level);
        // 金牌至尊
        } else if (creditLevel > 29) {
            drawable = getResources().getDrawable(R.drawable.gold_top_level);
        }

        medalView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Also treats the literal text "null", in any letter case, as blank, so such a URL counts as
     * absent.
     */
    private boolean isBlank(String str) {
        return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
    }

    /**
     * Decodes the bundled default cover and sizes the card to its own proportions.
     */
    private void showDefaultCover() {
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(getResources(),
                R.drawable.profile_cover);
        cardImage.setImageBitmap(bitmap);
        NeoLog.debug(TAG, "width: " + bitmap.getWidth() +
                " height: " + bitmap.getHeight());
        applyCardHeight(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Starts the poll; handleMessage keeps re-posting until isCardReady returns true.
     */
    private void scheduleCardCheck() {
        handler.sendEmptyMessageDelayed(MSG_CHECK_CARD, CHECK_DELAY_MS);
    }

    /**
     * Casts to RelativeLayout params, so cardImage must sit in a RelativeLayout. Only the height
     * changes; the width comes from the layout.
     */
    private void applyCardHeight(int width, int height) {
        float cardHeight = computeCardHeight(width, height);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) cardImage.getLayoutParams();
        params.height = (int) cardHeight;
        cardImage.setLayoutParams(params);
    }

    /**
     * Scales the image to the device width and caps the result. For example, on a 1080 px wide
     * screen a 540 x 720 image scales by 2.0 to 1440 px, which a 930 px cap cuts to 930. The int
     * cast truncates before the cap is applied.
     */
    private float computeCardHeight(int width, int height) {
        float widthScale = (float) XApplication.getDeviceWidth() / width;
        int cardHeight = (int) (widthScale * height);
        if (cardHeight > maxCardHeight) {
            cardHeight = maxCardHeight;
        }
        return cardHeight;
    }

    /**
     * Reports load results for one cover URL into loadedImages, which is how isCardReady learns
     * that the cover has settled.
     */
    private class ImageLoadCallback implements LoadCallback<Bitmap> {
        private String imageUrl;

        public ImageLoadCallback(String url) {
            imageUrl = url;
        }

        @Override
        public void onStart2() {

        }


        @Override
        public void onResourceReady(Bitmap resource) {
            // A null bitmap records nothing, so the poll keeps waiting for this URL.
            if (resource != null) {
                NeoLog.info(TAG, "onLoadComplete:" + imageUrl);
                loadedImages.put(imageUrl, true);
                applyCardHeight(resource.getWidth(), resource.getHeight());
            }
        }


        @Override
        public void onFailure(Exception e) {
            NeoLog.info(TAG, "onLoadFail:" + imageUrl);
            // A failure also counts as settled; the default cover is shown first, so the capture
            // uses it instead.
            loadedImages.put(imageUrl, true);
            showDefaultCover();
        }
    }

    /**
     * Ready when there is no cover URL, or once loadedImages holds true for that URL; a missing
     * entry means the load is still pending.
     */
    private boolean isCardReady() {
        boolean loaded = false;
        if (isBlank(cardImageUrl)) {
            loaded = true;
        } else {
            if (loadedImages.containsKey(cardImageUrl)) {
                loaded = loadedImages.get(cardImageUrl);
            }
            NeoLog.info(TAG, "是否准备好生成图卡:" + loaded);
        }
        return loaded;
    }

    /**
     * Renders generateLayout into a bitmap that replaces cardBitmap.
     */
    private void captureCard() {
        cardBitmap = BitmapUtil.captureView(generateLayout);
    }

    /**
     * Runs one save at a time: it reserves the slot, deletes any old file at the target path and
     * writes cardBitmap as PNG on a new thread. Only a successful write posts MSG_SAVE_DONE with
     * the clicked id, which lowers the count and continues the share.
     */
    private void saveCard(final int id) {
        if (runningCount > 0) {
            NeoLog.error(TAG, "option abandoned. runningCount: " + runningCount);
            return;
        }
        if (cardBitmap == null) {
            ToastUtil.showToast(R.string.fedd_card_load_fail);
            return;
        }
        runningCount++;
        String saveTo = getSavePath(cardImageUrl);
        NeoLog.info(TAG, "saveToShare path:" + saveTo);
        if (!TextUtils.isEmpty(saveTo)) {
            final File file = new File(saveTo);
            if (file.exists()) {
                file.delete();
            }
            final String path = saveTo;
            new Thread() {
                @Override
                public void run() {
                    if (cardBitmap != null) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(file);
                            // Quality 100 is passed, but PNG is lossless, so the value does not
                            // change the output.
                            cardBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                    out);
                            Message message = handler.obtainMessage(MSG_SAVE_DONE);
                            message.arg1 = id;
                            message.obj = path;
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            NeoLog.info(TAG,
                                    "saveToShare exception:" + e.getMessage());
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Starts from the cover URL, or from the current milliseconds plus ".jpg" when the URL is
     * blank. Unless that name is already an existing file, it goes through
     * CommonUtils.getTempPathFor with category "single" when the cover view is visible and "multi"
     * otherwise.
     */
    private String getSavePath(String url) {
        String fileName = url;
        if(isBlank(fileName)) {
            fileName = System.currentTimeMillis() + ".jpg";
        }
        File file = new File(fileName);
        if (!file.exists()) {
            String category = cardImage.getVisibility() == View.VISIBLE ?
                    "single" : "multi";
            fileName = CommonUtils.getTempPathFor(category, fileName);
        }
        return fileName;
    }

    /**
     * Announces the file to the media scanner so the gallery picks it up; an empty path shows the
     * save error instead.
     */
    private void saveToGallery(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            ToastUtil.showToast(R.string.save_error);
        } else {
            ToastUtil.showToast(R.string.save_message);
            File file = new File(filePath);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)));
        }
    }

    /**
     * Requires WeChat to be installed and to pass the timeline API check. The image goes by path
     * with an 80 x 80 thumbnail decoded from the same file, and the request is sent only if the
     * image object passes checkArgs. The dialog stays open.
     */
    private void shareImageToWeChatTimeline(String filePathName) {
        if (checkWeChatInstalled() && checkWeChatApiSupport()) {
            NeoLog.debug(TAG, "shareToWeChatTimeLineSingle filePathName:" +
                    filePathName);
            if (!TextUtils.isEmpty(filePathName)) {
                WXMediaMessage msg = new WXMediaMessage();

                WXImageObject imageObj = new WXImageObject();
                imageObj.setImagePath(filePathName);

                msg.mediaObject = imageObj;

                Bitmap originalBitmap = BitmapFactoryInstrumentation.decodeFile(filePathName);
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        80, 80, true);
                msg.thumbData = BitmapUtil.bitmapToBytes(thumbBitmap, true);

                if (imageObj.checkArgs()) {
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Tags the request with "1:" followed by the current milliseconds.
                    req.transaction = buildTransaction("1:");
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    WXApi.INSTANCE.sendReq(req);
                } else {
                    NeoLog.debug(TAG, "Invalid imageObject, cancel Share !");
                }
            }
        }
    }

    /**
     * Sends to a WeChat chat. Unlike the timeline variant it checks only that WeChat is installed,
     * passes the decoded bitmap instead of a path, and uses a 150 x 150 thumbnail.
     */
    public void shareImageToWeChat(String imageUrl) {
        if (!checkWeChatInstalled()) {
            return;
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            WXMediaMessage mediaMessage = new WXMediaMessage();

            Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(imageUrl);
            WXImageObject imageObject = new WXImageObject(bitmap);
            mediaMessage.mediaObject = imageObject;

            Bitmap thumbBp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            mediaMessage.thumbData = BitmapUtil.bitmapToBytes(thumbBp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = mediaMessage;
            req.scene = SendMessageToWX.Req.WXSceneSession; // 分享到聊天界面
            WXApi.INSTANCE.sendReq(req);
        }
    }

    /**
     * Returns the prefix followed by the current milliseconds, or the milliseconds alone for a
     * null prefix; "img", for example, gives "img" and then the time.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Requires QQ by package name, then shares the local file through the QQ client created in
     * onCreate; success and error show toasts, and cancel shows nothing.
     */
    public void shareImageToQQ(String imageUrl) {
        if (!PackageUtils2.isPackageInstalled(
                XApplication.getContext(),
                "com.tencent.mobileqq")) {
            ToastUtil.showToast(
                    XApplication.getContext().getString(
                            R.string.msg_qq_not_install));
            return;
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            Bundle params = new Bundle();
            params.putString("imageLocalUrl", imageUrl);
            params.putInt("req_type", 5);

            tencentApi.shareToQQ(activity, params, new IUiListener(){

                @Override
                public void onComplete(Object response) {
                    ToastUtil.showToast(R.string.share_success);
                }

                @Override
                public void onError(UiError uiError) {
                    ToastUtil.showToast(R.string.share_fail);
                }

                @Override
                public void onCancel() {
                }

            });
        }
    }

    /**
     * Requires a Weibo app that supports the SDK API, decodes the file into an ImageObject and
     * sends it as a WeiboMessage with a millisecond transaction id. The dialog stays open
     * afterwards.
     */
    public void shareImageToWeibo(String imageUrl) {
        NeoLog.info(TAG, "shareToSina");
        if (weiboApi.isWeiboAppSupportAPI()) {
            NeoLog.info(TAG, "shareToSina 1");
            if (!TextUtils.isEmpty(imageUrl)) {
                // 1. 初始化微博的分享消息
                WeiboMessage weiboMessage = new WeiboMessage();

                ImageObject imageObject = new ImageObject();
                imageObject.setImageObject(BitmapFactoryInstrumentation.decodeFile(imageUrl));

                weiboMessage.mediaObject = imageObject;

                // 2. 初始化从第三方到微博的消息请求
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;

                // 3. 发送请求消息到微博，唤起微博分享界面
                weiboApi.sendRequest(activity, request);
            }
        } else {
            ToastUtil.showToast(R.string.weibo_uninstalled);
        }
    }

    /**
     * Shows the not-installed toast and returns false when WeChat is missing.
     */
    private boolean checkWeChatInstalled() {
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(XApplication.getContext().getResources()
                    .getString(R.string.wxapp_not_installed));
            return false;
        }
        return true;
    }

    /**
     * Compares the reported support API level with the threshold shared with
     * shareLinkToWeChatTimeline, and shows the not-supported toast when it is below.
     */
    private boolean checkWeChatApiSupport() {
        int supportApi = WXApi.INSTANCE.getWXAppSupportAPI();
        if (supportApi < 553779201) {
            ToastUtil.showToast(XApplication.getContext().getResources().getString(
                    R.string.share_wx_friends_not_support));
            return false;
        }
        return true;
    }

    /**
     * This lifecycle override and those below only wrap the super calls with ActivityInfo trace
     * calls.
     */
    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getName());
    }

    @Override
    public void onDetach() {
        // Drops pending polls and save results so none of them reach the views after the fragment
        // leaves its activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        NeoLog.debug(TAG, "从Activity分离");
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 comes from requestCameraPermission. Any denied result shows the
            // no-permission toast and stops, and an empty result array does nothing.
            case 1: {
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            ToastUtil.showToast(String.format(getString(R.string.have_no_permission),
                                    getString(R.string.camera)));
                            return;
                        }
                    }
                    openScanner();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(),
                getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}

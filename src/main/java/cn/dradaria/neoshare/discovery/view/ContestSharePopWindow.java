/*
 * Shows a full-screen popup that shares a ForwardInfo to Weibo, WeChat chat or timeline, QQ or an
 * in-app recipient picker, or copies its link. The constructors inflate the layout and wire every
 * channel view to onClick, and show toggles the popup with an enter animation. Each channel click
 * must first pass checkNotSending. It then records analytics through reportUmengEvent and the
 * per-channel trackers, hands the ForwardInfo to that channel's helper or activity, and closes the
 * popup through dismissWithAnimation, which calls dismiss only when the backdrop fade ends. The
 * shareType fixed at construction picks the analytics event id and whether the recipient picker
 * opens, and type 7 overrides target and image URLs.
 */
package cn.dradaria.neoshare.discovery.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.view.ForwardEditActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.view.FansAndFollowersActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.ShareActivity;
import cn.dradaria.neoshare.sharesdk.WeChatShareHelper;
import cn.dradaria.neoshare.sharesdk.WeiboShareHelper;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

@Instrumented
public class ContestSharePopWindow extends PopupWindow implements View.OnClickListener {
    private static final String TAG = ContestSharePopWindow.class
            .getSimpleName();

    private View contentView;
    private Activity activity;
    private TextView titleView;
    private View shareView;
    private ForwardInfo forwardInfo;
    private IWeiboShareAPI weiboApi;
    private View sinaShareView;
    private View weixinFriendShareView;
    private View weixinShareView;
    private View qqShareView;
    private View neoShareView;
    private View copyLinkView;
    /**
     * Null hides the in-app share entry; only the four-argument constructor sets it, and
     * shareToNeoShare passes it as a Parcelable inside the Bundle it gives the recipient picker.
     */
    private NeoShareToMsg neoShareToMsg;
    private final int shareType;

    /**
     * Delegates to the three-argument constructor, which has already hidden the in-app entry
     * because neoShareToMsg was still null then; the second updateNeoShareVisibility call reveals
     * it once the message is assigned.
     */
    public ContestSharePopWindow(Activity activity, ForwardInfo info, NeoShareToMsg neoShareToMsg, int shareType) {
        this(activity, info, shareType);
        this.neoShareToMsg = neoShareToMsg;
        updateNeoShareVisibility();
    }

    public ContestSharePopWindow(Activity activity, ForwardInfo info, int shareType) {
        NeoLog.i(TAG, "ContestSharePopWindow:" + info);
        this.forwardInfo = info;
        this.activity = activity;
        this.shareType = shareType;
        // initViews must run before updateNeoShareVisibility, because that method reads
        // neoShareView, which is null until the layout is inflated.
        initViews();
        updateNeoShareVisibility();
        initWeiboApi();
    }

    private void initWeiboApi() {
        // Registered once per popup; weiboApi is read only by the shareType 7 branch of
        // shareWeiboAuth.
        weiboApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
        weiboApi.registerApp();
    }

    /**
     * Acts as a toggle: calling it while the popup is visible closes it at once with no exit
     * animation, unlike channel clicks, which animate out.
     */
    public void show(View v) {
        if (!isShowing()) {
            showAtLocation(v, Gravity.LEFT, 0, 0);
            showEnterAnimation();
        } else {
            dismiss();
        }
    }

    private void initViews() {
        // Inflated with a null root, so the layout root's own size attributes are dropped; the
        // popup's full-screen size comes from setWidth and setHeight below.
        contentView = LayoutInflater.from(activity).inflate(
                R.layout.contest_share_pop, null);

        titleView = (TextView) contentView.findViewById(R.id.title);
        shareView = contentView.findViewById(R.id.share_view);
        sinaShareView = contentView.findViewById(R.id.more_share_sina);
        weixinFriendShareView = contentView.findViewById(R.id.more_share_weixinfriend);
        weixinShareView = contentView.findViewById(R.id.more_share_weixin);
        qqShareView = contentView.findViewById(R.id.more_share_qq);
        neoShareView = contentView.findViewById(R.id.more_share_neoshare);
        copyLinkView = contentView.findViewById(R.id.more_copy_link);
        titleView.setText(R.string.share_to);
        shareView.setVisibility(View.VISIBLE);
        sinaShareView.setOnClickListener(this);
        weixinShareView.setOnClickListener(this);
        weixinFriendShareView.setOnClickListener(this);
        qqShareView.setOnClickListener(this);
        neoShareView.setOnClickListener(this);
        copyLinkView.setOnClickListener(this);

        // The alpha view is the dimmed backdrop behind the sheet: clicking it closes the popup,
        // and both the enter and exit animations fade it.
        View alpha = contentView.findViewById(R.id.alpha);
        alpha.setOnClickListener(this);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable plus outside-touchable lets the popup take the back key and close on outside
        // touches; the background drawable is set because PopupWindow on older platform versions
        // relies on one for that dismissal.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    private void updateNeoShareVisibility() {
        if (neoShareToMsg == null) {
            neoShareView.setVisibility(View.GONE);
        } else{
            neoShareView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The sheet runs the enter animation resource while the backdrop fades from transparent to
     * half opacity over 300 ms; fillAfter keeps both final states, otherwise the backdrop would
     * snap back to fully transparent once the animation ends.
     */
    private void showEnterAnimation() {
        View contentView = this.contentView.findViewById(R.id.content);
        Animation fadeIn = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_enter_animation);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setFillAfter(true);
        contentView.startAnimation(fadeIn);

        AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.5F);
        alpha.setDuration(300);
        alpha.setFillAfter(true);
        View pView = this.contentView.findViewById(R.id.alpha);
        pView.setBackgroundColor(activity.getResources().getColor(
                R.color.aa000000));
        pView.startAnimation(alpha);
    }

    /**
     * Reverses the enter animation, with a 200 ms backdrop fade from half opacity to none. dismiss
     * is called only in the backdrop's onAnimationEnd so the fade stays visible; the sheet's own
     * exit animation is not waited on.
     */
    private void dismissWithAnimation() {
        View contentView = this.contentView.findViewById(R.id.content);
        Animation fadeIn = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_exit_animation);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setFillAfter(true);
        contentView.startAnimation(fadeIn);

        AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.0F);
        alpha.setDuration(200);
        alpha.setFillAfter(true);
        alpha.setInterpolator(new AccelerateInterpolator());
        View pView = this.contentView.findViewById(R.id.alpha);
        pView.setBackgroundColor(activity.getResources().getColor(
                R.color.aa000000));
        pView.startAnimation(alpha);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ContestSharePopWindow.this.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Records the click for crash breadcrumbs before dispatching it.
        CrashTrail.getInstance().onClickEventEnter(view, ContestSharePopWindow.class);

        // Every share channel runs only when checkNotSending returns false, which guarantees that
        // forwardInfo is non-null in the handlers below; a click on any other view id does
        // nothing.
        switch (view.getId()) {
            case R.id.alpha:
                dismissPopup();
                break;
            case R.id.more_share_weixinfriend:
                if (!checkNotSending()) {
                    shareToWechatTimeline();
                }
                break;
            case R.id.more_share_weixin:
                if (!checkNotSending()) {
                    shareToWechat();
                }
                break;
            case R.id.more_share_sina:
                if (!checkNotSending()) {
                    shareToWeibo();
                }
                break;
            case R.id.more_share_neoshare:
                if (!checkNotSending()) {
                    shareToNeoShare();
                }
                break;
            case R.id.more_share_qq:
                if (!checkNotSending()) {
                    shareToQq();
                }
                break;
            case R.id.more_copy_link:
                if (!checkNotSending()) {
                    copyLink();
                }
                break;
        }
    }

    /**
     * Returns true when sharing must not go on.
     */
    private boolean checkNotSending() {
        // Starts true, so when AccountPrefs.isLoginRequired reports true the share is blocked
        // without a toast. A null forwardInfo shows the sending toast, and only a login-free state
        // with forwardInfo present yields false.
        boolean result = true;
        if (!AccountPrefs.isLoginRequired(activity)) {
            if (forwardInfo == null) {
                ToastUtil.showToast(activity.getResources().getString(R.string.sending));
            } else {
                result = false;
            }
        }
        return result;
    }

    private void shareToNeoShare() {
        // Only shareTypes 1 to 5, 8 and 9 open the recipient picker; for any other type, such as
        // 7, the method just animates the popup closed.
        switch (shareType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
                Bundle bundle = new Bundle();
                bundle.putParcelable("neoShareToMsg", neoShareToMsg);
                // Stays 0 when the stored follow count is not an integer string; Integer.parseInt
                // also throws NumberFormatException for null.
                int totalFollowerCount = 0;
                try {
                    totalFollowerCount = Integer.parseInt(AccountPrefs.getUserFollows(activity));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                Intent inten = new Intent(activity, FansAndFollowersActivity.class);
                inten.putExtra("nickName", AccountPrefs.getNickName(activity));
                inten.putExtra("userId", AccountPrefs.getAppUid(activity));
                inten.putExtra("type", 1);
                inten.putExtra("total_follower_count", totalFollowerCount);
                // The message reaches FansAndFollowersActivity wrapped in a Bundle under
                // neoShareToBundle, together with the neoShareToChooseUser flag and the current
                // user's name, id and follower count.
                inten.putExtra("neoShareToChooseUser", true);
                inten.putExtra("neoShareToBundle", bundle);
                activity.startActivity(inten);
                break;
        }
        dismissWithAnimation();
    }

    private void copyLink() {
        reportUmengEvent();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(activity, "copy_link", forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.copyLinkForward();
        // forwardInfo is non-null here because of onClick's checkNotSending gate; an empty or null
        // target URL falls back to the fixed download link.
        String url = !TextUtils.isEmpty(forwardInfo.getTargetUrl()) ? forwardInfo.getTargetUrl() : "http://app.photoshare.example/download/download_app/5?m=4";
        CommonUtils.copyToClipboard(activity, url);
        dismissWithAnimation();
    }

    /**
     * dismissPopup runs right after authorization starts, so the popup animates away while the
     * callbacks are still pending; those callbacks use only the activity and forwardInfo fields,
     * not the popup's views.
     */
    private void shareToWeibo() {
        reportUmengEvent();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(activity, "weibo", forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.weiboForward();
        shareWeiboAuth();
        dismissPopup();
    }

    private void shareWeiboAuth() {
        // Type 7 shares straight through the installed Weibo client, overwriting forwardInfo's
        // target URL with a fixed one. Other types authorize first and, on success, open
        // ForwardEditActivity with the sina forward marker so the user can edit the post.
        if (shareType == 7) {
            if (weiboApi.isWeiboAppSupportAPI()) {
                forwardInfo.setTargetUrl("http://a.app.qq.com/o/simple.jsp?pkgname=cn.dradaria.neoshare");
                WeiboShareHelper sinaShareHelper = new WeiboShareHelper();
                sinaShareHelper.shareToWeibo(activity, forwardInfo, null, weiboApi);
            } else {
                ToastUtil.showToast(R.string.weibo_uninstalled);
            }
        } else {
            WeiboAuthManager.getInstance().authorize(activity, new WeiboCallbacks.AuthCallback() {
                @Override
                public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
                    NeoLog.i(TAG, "Oauth2AccessToken=" + oauth2AccessToken);
                    Intent intent = new Intent(activity, ForwardEditActivity.class);
                    intent.putExtra("forward", "sina");
                    intent.putExtra("forwardinfo", forwardInfo);
                    activity.startActivity(intent);
                }

                @Override
                public void onError() {
                    ToastUtil.showToast(R.string.weibo_auth_error);
                }

                @Override
                public void onCancel() {
                    NeoLog.i(TAG, "Oauth2AccessToken cancel");
                }
            });
        }
    }

    private void shareToQq() {
        reportUmengEvent();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(activity, "qq", forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.qqForward();
        // Type 7 replaces the image URL with a fixed launcher icon before forwardInfo is handed to
        // ShareActivity.
        if (shareType == 7) {
            forwardInfo.setImageUrl("http://photo-static-cdn.example/upload/assets/ic_launcher.png");
        }
        ShareActivity.startWithDefaultTargets(forwardInfo);
        dismissPopup();
    }

    private void shareToWechat() {
        reportUmengEvent();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(activity, "wechat", forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.weixinForward();
        // The install check comes first; when the client is missing, only a toast is shown and the
        // popup still closes.
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(activity.getResources().getString(R.string.wxapp_not_installed));
            dismissPopup();
        } else {
            if (shareType == 7) {
                forwardInfo.setImageUrl("app");
            }

            // scene 0: chat session
            WeChatShareHelper wxShareHelper = new WeChatShareHelper(activity, 0);
            wxShareHelper.share(forwardInfo);
            dismissPopup();
        }
    }

    private void shareToWechatTimeline() {
        reportUmengEvent();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(activity, "wechat_timeline", forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.weixinFriendForward();
        // The timeline path also requires the installed client's supported API level to reach a
        // fixed minimum; below that level a not-supported toast is shown instead of sharing.
        int mTimeLineSupported = WXApi.INSTANCE.getWXAppSupportAPI();
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(activity.getResources().getString(R.string.wxapp_not_installed));
            dismissPopup();
        } else if (mTimeLineSupported < 553779201) {
            ToastUtil.showToast(activity.getResources().getString(R.string.share_wx_friends_not_support));
            dismissPopup();
        } else {
            if (shareType == 7) {
                forwardInfo.setImageUrl("app");
            }

            // scene 1: timeline
            WeChatShareHelper wxShareHelper = new WeChatShareHelper(activity, 1);
            wxShareHelper.share(forwardInfo);
            dismissPopup();
        }
    }

    private void reportUmengEvent() {
        // Maps shareType to an event id (1 me, 2 other person, 3 album, 4 contest, 5 circle topic,
        // 7 recommend app); 6, 8, 9 and any other value leave it null, so nothing is tracked. For
        // example, shareType 4 with a non-null forwardInfo tracks type_contest with its feed id.
        String eventId = null;
        switch (shareType) {
            case 1:
                eventId = "type_personal_me";
                break;
            case 2:
                eventId = "type_personal_other";
                break;
            case 3:
                eventId = "type_album";
                break;
            case 4:
                eventId = "type_contest";
                break;
            case 5:
                eventId = "type_circle_topic";
                break;
            case 7:
                eventId = "type_recommend_app";
                break;
        }
        if (!TextUtils.isEmpty(eventId) && forwardInfo != null) {
            EventTracker.ShareEvents.trackShare(activity, eventId, forwardInfo.getFeedId());
        }
    }

    /**
     * Same as dismissWithAnimation. The backdrop click and the Weibo, QQ and WeChat paths use it,
     * while copyLink and shareToNeoShare call dismissWithAnimation directly.
     */
    private void dismissPopup() {
        dismissWithAnimation();
    }

}

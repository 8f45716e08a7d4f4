/*
 * Shows a full-screen invite popup with a dimmed backdrop, a title and three share buttons, and
 * sends the caller's ForwardInfo to the chosen channel. toggle opens it with a sliding panel and a
 * backdrop fade, or closes it at once. Each share button passes a login gate, records tracking
 * events, changes the payload's target or image URL in place, hands it to a channel helper, and
 * then closes the popup through the exit animation. The backdrop fade's end listener does the
 * actual dismiss for every animated close. The Weibo API is created and registered in the
 * constructor, before any click can use it.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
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
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.ShareActivity;
import cn.dradaria.neoshare.sharesdk.WeChatShareHelper;
import cn.dradaria.neoshare.sharesdk.WeiboShareHelper;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

@Instrumented
public class InviteSharePopWindow extends PopupWindow implements View.OnClickListener {

    private static final String TAG = InviteSharePopWindow.class.getSimpleName();

    private Activity activity;
    private TextView titleView;

    private View sinaButton;
    private View weixinButton;

    private View qqButton;
    /**
     * Share payload from the caller. The share methods overwrite its URLs on this same object
     * before passing it on.
     */
    private ForwardInfo forwardInfo;
    private View contentView;

    /**
     * doWeiboShare relies on this being registered, which the constructor does once.
     */
    private IWeiboShareAPI weiboApi;

    public InviteSharePopWindow(Activity activity, ForwardInfo forwardInfo) {
        NeoLog.info(TAG, "ContestSharePopWindow:" + forwardInfo);
        this.forwardInfo = forwardInfo;
        this.activity = activity;
        // initView must run before toggle, because both animation methods look up views inside
        // contentView.
        initView();
        registerWeiboApi();
    }

    private void registerWeiboApi() {
        weiboApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
        weiboApi.registerApp();
    }

    /**
     * Opening plays the enter animations. A call while the popup is showing dismisses it at once,
     * without the exit animation used by the backdrop and the share buttons.
     */
    public void toggle(View parent) {
        if (!isShowing()) {

            this.showAtLocation(parent, Gravity.LEFT, 0, 0);
            showAnimation();
        } else {
            dismiss();
        }
    }

    private void initView() {

        contentView = LayoutInflater.from(activity).inflate(R.layout.inviting_friend_pop, null);
        titleView = (TextView) contentView.findViewById(R.id.title);
        sinaButton = contentView.findViewById(R.id.more_share_sina);
        weixinButton = contentView.findViewById(R.id.more_share_weixin);
        qqButton = contentView.findViewById(R.id.more_share_qq);
        titleView.setText(R.string.inviting_friend_add_shijie);

        sinaButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);

        // The alpha view is the dimmed backdrop. Tapping it closes the popup the same animated way
        // as finishing a share.
        contentView.findViewById(R.id.alpha).setOnClickListener(this);

        setContentView(contentView);

        // Full-screen size lets the backdrop cover the whole window. Focusable, outside-touchable
        // and a non-null background drawable let the popup take outside touches and the back key.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable());
    }

    private void showAnimation() {
        final View pan = contentView.findViewById(R.id.content);
        Animation enterAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_enter_animation);
        enterAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // fillAfter holds the panel at its end position instead of snapping back when the
        // animation ends.
        enterAnimation.setFillAfter(true);
        pan.startAnimation(enterAnimation);

        // Fades the backdrop from clear to half opacity over 300 ms, and fillAfter holds it at 0.5
        // while the popup stays open.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.5f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        View alphaView = contentView.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnimation);
    }

    private void hideAnimation() {
        final View pan = contentView.findViewById(R.id.content);
        Animation exitAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_exit_animation);
        exitAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        exitAnimation.setFillAfter(true);
        pan.startAnimation(exitAnimation);

        // Reverse fade from 0.5 to 0 over 200 ms. The end of this fade, not of the panel
        // animation, triggers the dismiss below.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        View alphaView = contentView.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnimation);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissal waits for the fade, so the exit animation can be seen before the
                // window goes.
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v,InviteSharePopWindow.class);
        // Each share button first passes shouldBlockShare. A blocked click leaves the popup open.
        switch (v.getId()) {
            case R.id.alpha:
                dismissWithAnimation();
                break;
            case R.id.more_share_weixin:
                if (shouldBlockShare()) {
                    return;
                }
                shareToWechat();
                break;
            case R.id.more_share_sina:
                if (shouldBlockShare()) {
                    return;
                }
                shareToWeibo();
                break;
            case R.id.more_share_qq:
                if (shouldBlockShare()) {
                    return;
                }
                shareToQq();
                break;
            default:
                break;
        }

    }

    /**
     * Returns true, which blocks the share, whenever checkLoginAndNotify returns true. When it
     * returns false, a null forwardInfo shows the sending toast and blocks, and a non-null one
     * lets the share go on. So the share methods run only with a non-null forwardInfo.
     */
    private boolean shouldBlockShare() {
        if (!AccountPrefs.checkLoginAndNotify(activity)) {
            if (forwardInfo == null) {
                ToastUtil.showToast(activity.getResources().getString(R.string.sending));
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Tracking comes before the check that the target app can take the share, so the events are
     * logged even when the share then ends in a toast.
     */
    private void shareToWeibo() {
        trackRecommend();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(activity, "weibo", forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.weiboForward();
        doWeiboShare();
        dismissWithAnimation();
    }

    private void doWeiboShare() {
        // If the installed app lacks API support, only a toast is shown, and shareToWeibo still
        // closes the popup.
        if (weiboApi.isWeiboAppSupportAPI()) {

            // Replaces any target URL the caller set, on the shared ForwardInfo object.
            forwardInfo.setTargetUrl("http://a.app.qq.com/o/simple.jsp?pkgname=cn.dradaria.neoshare");
            new WeiboShareHelper().shareToWeibo(activity, forwardInfo, null, weiboApi);
        } else {
            ToastUtil.showToast(R.string.weibo_uninstalled);
        }

    }

    private void shareToQq() {
        trackRecommend();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(activity, "qq", forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.qqForward();
        // The image URL is replaced before ShareActivity is started with its default targets.
        forwardInfo
                .setImageUrl("http://static.example/upload/assets/ic_launcher.png");

        ShareActivity.startWithDefaultTargets(forwardInfo);
        dismissWithAnimation();
    }

    private void shareToWechat() {
        trackRecommend();
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShareByChannel(activity, "wechat", forwardInfo.getFeedId());
        }
        UmengEventTracker.ForwardEvents.weixinForward();
        // Without the app installed, the popup closes with a toast and no share is started.
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(activity.getResources().getString(R.string.wxapp_not_installed));
            dismissWithAnimation();
            return;
        }

        forwardInfo.setImageUrl("app");

        // A new helper is built for each share, with second argument 0, and is given the modified
        // payload.
        WeChatShareHelper weChatHelper = new WeChatShareHelper(activity,
                0);
        weChatHelper.share(forwardInfo);
        dismissWithAnimation();

    }

    /**
     * Logs the feed id under the type_recommend_app event. Nothing is logged when forwardInfo is
     * null.
     */
    private void trackRecommend() {
        if (forwardInfo != null) {
            EventTracker.ShareEvents.trackShare(activity, "type_recommend_app",
                    forwardInfo.getFeedId());
        }

    }

    /**
     * This is the one entry point for an animated close. The fade listener in hideAnimation does
     * the real dismiss.
     */
    private void dismissWithAnimation() {
        hideAnimation();
    }
}

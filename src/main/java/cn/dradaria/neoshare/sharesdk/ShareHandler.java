/*
 * Runs one share operation for the target bits in shareType and reports the outcome through a
 * ShareCallback. share() picks the first matching target in the order QQ session, Qzone, WeChat
 * timeline. QQ shares go through QQShareHelper with the shared listener, whose result shows a
 * toast, calls the callback and then afterShare(). afterShare() starts the WeChat timeline share
 * when that bit is also set, so a mask combining QQ and WeChat timeline shares to QQ first and
 * then to WeChat. The hosting Activity must forward its onActivityResult here so the Tencent SDK
 * can deliver QQ results to the listener.
 */
package cn.dradaria.neoshare.sharesdk;

import android.app.Activity;
import android.content.Intent;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.PackageUtils2;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShareHandler {
    private Activity activity;
    private ShareCallback callback;
    private ForwardInfo info;
    private int shareType;
    /**
     * Shared by both QQ paths. The toast is chosen from shareType, with Qzone checked before QQ
     * session, and every outcome calls the callback and then afterShare().
     */
    private IUiListener listener=new IUiListener(){

        @Override
        public void onComplete(Object response) {
            NeoLog.debug("ShareHandler", "onComplete___");
            if(ShareFlags.isQQZone(shareType)){
                ToastUtil.showToast(R.string.share_qq_zone_success);
            }else if(ShareFlags.isQQSession(shareType)){
                ToastUtil.showToast(R.string.share_qq_session_success);
            }
            callback.onSuccess();
            afterShare();
        }

        @Override
        public void onError(UiError e) {
            NeoLog.debug("ShareHandler", "onError___");
            if(ShareFlags.isQQZone(shareType)){
                ToastUtil.showToast(R.string.share_qq_zone_error);
            }else if(ShareFlags.isQQSession(shareType)){
                ToastUtil.showToast(R.string.share_qq_session_error);
            }
            callback.onFailure();
            afterShare();
        }

        @Override
        public void onCancel() {
            NeoLog.debug("ShareHandler", "onCancel___");
            if(ShareFlags.isQQZone(shareType)){
                ToastUtil.showToast(R.string.share_qq_zone_cancel);
            }else if(ShareFlags.isQQSession(shareType)){
                ToastUtil.showToast(R.string.share_qq_session_cancel);
            }
            // A cancel is reported to the callback as a failure, the same as an error.
            callback.onFailure();
            afterShare();
        }
    };

    public ShareHandler(Activity activity, ForwardInfo info, int shareType, ShareCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.info = info;
        this.shareType = shareType;
    }

    /**
     * Only one branch runs, even when several bits are set. The WeChat timeline branch calls
     * onSuccess right after shareToWeChatTimeline() returns, without any result from WeChat. A
     * mask with none of these three bits, such as Weibo alone, reports failure.
     */
    public void share() {
        if(ShareFlags.isQQSession(shareType)) {
            shareToQQSession();
        } else if(ShareFlags.isQQZone(shareType)) {
            shareToQQZone();
        } else if(ShareFlags.isWeChatTimeline(shareType)) {
            shareToWeChatTimeline();
            callback.onSuccess();
        } else {
            callback.onFailure();
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A nonzero result code is handed to the Tencent SDK, which dispatches it to the listener.
        // A result code of 0 is reported straight to the callback as success, followed by
        // afterShare().
        if(resultCode!=0){
            Tencent.onActivityResultData(requestCode,resultCode,data,listener);
        }else {
            callback.onSuccess();
            afterShare();
        }

    }



    private boolean checkWeChatApi() {
        boolean supportApi = true;
        // Below this API level it shows the not-supported toast and returns false.
        if(WXApi.INSTANCE.getWXAppSupportAPI()< 0x21020001) {
            supportApi = false;
            ToastUtil.showToast(XApplication.getContext().getResources().getString(R.string.share_wx_friends_not_support));
        }
        return supportApi;
    }

    private boolean checkWeChatInstalled(){
        boolean installed = true;
        if (!WXApi.INSTANCE.isWXAppInstalled()){
            installed = false;
            ToastUtil.showToast(XApplication.getContext().getResources().getString(R.string.wxapp_not_installed));
        }
        return installed;
    }

    private void shareToWeChatTimeline() {
        if(!checkWeChatInstalled() || !checkWeChatApi()) {
            return ;
        }
        // The WeChat timeline share is delegated to ShareWeChatTimeLineActivity, which receives
        // only the feed id. NEW_TASK is needed because the application context, not an Activity,
        // starts it.
        Intent intent = new Intent(XApplication.getContext(), ShareWeChatTimeLineActivity.class);
        intent.putExtra("EXTRA_SHARE_FEED_ID", info.getFeedId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        XApplication.getContext().startActivity(intent);
    }


    private void shareToQQZone() {
        // Without the QQ package installed, the failure is reported at once. afterShare() still
        // runs, so a combined WeChat timeline share is not skipped.
        if(!PackageUtils2.isPackageInstalled(XApplication.getContext(), "com.tencent.mobileqq")) {
            ToastUtil.showToast(XApplication.getContext().getString(R.string.msg_qq_not_install));
            afterShare();
            callback.onFailure();
            return;
        }
        new QQShareHelper().shareToQZone(activity, info,listener);
    }

    private void shareToQQSession() {
        if(!PackageUtils2.isPackageInstalled(XApplication.getContext(), "com.tencent.mobileqq")) {
            ToastUtil.showToast(XApplication.getContext().getString(R.string.msg_qq_not_install));
            afterShare();
            callback.onFailure();
            return;
        }
        new QQShareHelper().shareToQQ(activity, info,listener);
    }




    /**
     * Called after every QQ outcome and after a missing QQ install. It does nothing unless the
     * WeChat timeline bit is set.
     */
    private void afterShare() {
        if(ShareFlags.isWeChatTimeline(shareType)) {
            shareToWeChatTimeline();
        }
    }

}

/*
 * Presents a menu of actions on one feed item passed in the "feed" extra: sharing, copying its
 * link, messaging its author, reporting it and deleting it. onCreate binds the option views and
 * shows Delete only for the current user's finished feed and Private message only for someone
 * else's. onClick turns visitors away and refuses feeds that are not SEND_DONE, then dispatches on
 * the clicked view. Reporting takes two steps: FeedReportDialog returns a reason code, and
 * onActivityResult sends the report request. Delete and report replies reach local Handlers, which
 * update the UI, set a RESULT_OK intent with a "delete" flag for the caller, and close through
 * exitWithAnimation.
 */
package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.feed.model.Feed;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.discovery.ShareContent;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.net.RequestCallback;
import cn.dradaria.neoshare.service.net.RequestError;
import cn.dradaria.neoshare.service.result.DeleteResponse;
import cn.dradaria.neoshare.service.db.FeedDbHelper;
import cn.dradaria.neoshare.share.QzoneShare;
import cn.dradaria.neoshare.share.ShareTask;
import cn.dradaria.neoshare.stats.Analytics;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.util.ConfirmDialogBuilder;
import cn.dradaria.neoshare.util.ShareService;
import cn.dradaria.neoshare.util.SinaAuthorizer.AuthCallback;
import cn.dradaria.neoshare.view.ToastUtils;

/**
 * 图片列表的更多选项
 *
 */
public class FeedListMoreDialog extends Activity implements OnClickListener {
    /**分享到新浪请求码*/
    private final int sinaRequestCode = 0x80cd;
    /**举报请求码*/
    private final int reportRequestCode = 0x3e8;

    /**分享到新浪UI*/
    private View shareSinaView;
    /**分享QQZone UI*/
    private View shareQzoneView;
    /**分享到微信朋友圈UI*/
    private View shareWeixinFriendView;
    /**分享到微信好友UI*/
    private View shareWeixinView;
    /**复制链接UI*/
    private View copyLinkView;
    /**私信UI*/
    private View privateMessageView;
    /**举报*/
    private View reportView;
    /**删除*/
    private View deleteView;
    /**取消*/
    private View closeView;

    /**照片对象*/
    Feed feed;
    /**
     * Fills the menu from the layout and wires the options. The "feed" extra and
     * LoginHelper.getUserId are both dereferenced here, so the caller must pass a non-null feed
     * and a user id must be stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_list_more_dialog);
        Analytics.logEvent("DetailMore", Analytics.EVENTS[20]);
        // The same Feed object is later passed on as an extra to the forward, report and
        // private-message screens.
        feed = getIntent().getParcelableExtra("feed");
        shareSinaView = findViewById(R.id.more_share_sina);
        shareQzoneView = findViewById(R.id.more_share_qzone);
        shareWeixinFriendView = findViewById(R.id.more_share_weixinfriend);
        shareWeixinView = findViewById(R.id.more_share_weixin);
        copyLinkView = findViewById(R.id.more_copy_link);
        deleteView = findViewById(R.id.more_delete);
        closeView = findViewById(R.id.more_close);
        privateMessageView = findViewById(R.id.more_private_message);
        reportView = findViewById(R.id.more_report);

        // Most options go through this activity's onClick. Close and the translucent backdrop get
        // their own listeners so they can dismiss the menu without the visitor and sending-status
        // checks in onClick.
        shareSinaView.setOnClickListener(this);
        shareQzoneView.setOnClickListener(this);
        shareWeixinView.setOnClickListener(this);
        shareWeixinFriendView.setOnClickListener(this);
        copyLinkView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithAnimation();
            }
        });
        privateMessageView.setOnClickListener(this);
        reportView.setOnClickListener(this);

        findViewById(R.id.alpha).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithAnimation();
            }
        });
        String userId = LoginHelper.getUserId(this);
        // Delete appears only when the feed's author is the logged-in user and the upload has
        // finished (status SEND_DONE).
        if(userId.equals(feed.getUser().getUserId())&&feed.getStatus().equals(Feed.FeedStatus.SEND_DONE)) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }

        // Private message opens a conversation with the feed's author, so it is hidden on the
        // user's own feeds.
        if (userId.equals(feed.getUser().getUserId())) {
            privateMessageView.setVisibility(View.GONE);
        } else {
            privateMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Single dispatcher for every option except Close and the backdrop. Both guards run before the
     * switch, so a visitor or an unfinished feed never reaches any action.
     */
    @Override
    public void onClick(View v) {
        // A visitor account only sees the login prompt. The menu stays open.
        if(LoginHelper.isVisitor(this)){
            AnalyticsHelper.showLoginDialog(this);
            return;
        }
        // A feed that is not SEND_DONE has nothing to share or act on yet, so the user gets a
        // "sending" toast and the menu stays open.
        if ((feed == null) || (!feed.getStatus().equals(Feed.FeedStatus.SEND_DONE))) {
            ToastUtils.showText(getResources().getString(R.string.sending), Toast.LENGTH_SHORT);
            return;
        }
        switch (v.getId()) {
            case R.id.more_share_sina:
                Analytics.logTypeEvent(17, Analytics.SHARE_EVENTS[0]);
                // 分享到新浪
                if (LoginHelper.isSinaBound(this)) {
                    Intent intent = new Intent(FeedListMoreDialog.this, ForwardEditActivity.class);
                    intent.putExtra("forward", "sina");
                    intent.putExtra("feed", feed);
                    startActivity(intent);
                    exitWithAnimation();
                } else {
                    ShareService.getInstance().authorizeSina(this, new AuthCallback() {
                        @Override
                        public void onAuthorized() {
                            Intent intent = new Intent(FeedListMoreDialog.this, ForwardEditActivity.class);
                            intent.putExtra("forward", "sina");
                            intent.putExtra("feed", feed);
                            startActivity(intent);
                            exitWithAnimation();
                        }
                    });
                }
                break;
            case R.id.more_share_qzone:
                // 分享到Qzone
            	ShareContent qzonShareContent = AnalyticsHelper.buildShareContent(feed);
                Analytics.logTypeEvent(17, Analytics.SHARE_EVENTS[1]);
                // The share content is built from the feed by AnalyticsHelper.buildShareContent,
                // handed to QzoneShare, and the menu closes straight away.
                QzoneShare qzoneShare = new QzoneShare(this);
                qzoneShare.share(qzonShareContent);
                exitWithAnimation();
                break;
            case R.id.more_share_weixinfriend:
                // 分享到微信朋友圈
                ShareContent wxFriendsShareContent = AnalyticsHelper.buildShareContent(feed);
                // Moments sharing needs WeChat to be installed and to report a supported API level
                // of at least the constant threshold. If either check fails, a toast explains it
                // and the menu stays open.
                int wxSdkVersion = XApplication.getWxApi().getWXAppSupportAPI();
                if (!XApplication.getWxApi().isWXAppInstalled()) {
                    ToastUtils.showText(getResources().getString(R.string.wxapp_not_installed), Toast.LENGTH_SHORT);
                } else if (wxSdkVersion < 553779201) { // 微信朋友圈功能
                    ToastUtils.showText(getResources().getString(R.string.share_wx_friends_not_support),Toast.LENGTH_SHORT);
                } else {
                    // Moments uses ShareTask mode 1 with share(), while the friend option below
                    // uses mode 0 with send().
                    ShareTask weixinTask = new ShareTask(this, 1);
                    weixinTask.share(wxFriendsShareContent);
                    exitWithAnimation();
                }
                break;
            case R.id.more_share_weixin:
                // 分享到微信好友
                ShareContent wxShareContent = AnalyticsHelper.buildShareContent(feed);
                Analytics.logTypeEvent(17, Analytics.SHARE_EVENTS[2]);
                if (!XApplication.getWxApi().isWXAppInstalled()) {
                    ToastUtils.showText(getResources().getString(R.string.wxapp_not_installed), Toast.LENGTH_SHORT);
                } else {
                    ShareTask weixinTask = new ShareTask(this,
                            0);
                    weixinTask.send(wxShareContent);
                    exitWithAnimation();
                }
                break;
            // Copying puts the feed's share URL on the clipboard as plain text labelled
            // "copyText". It shows a toast and, unlike the other actions, leaves the menu open.
            case R.id.more_copy_link:
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("copyText", feed.getShareUrl());
                clipboardManager.setPrimaryClip(clipData);
                ToastUtils.show(R.string.copy_link_succ, Toast.LENGTH_SHORT);
                break;
            case R.id.more_private_message:
                Intent intent = new Intent(FeedListMoreDialog.this, WorkingMessageListActivity.class);
                intent.putExtra("talker", feed.getUser());
                startActivity(intent);
                exitWithAnimation();
                break;
            case R.id.more_report:
                // The menu stays open while FeedReportDialog collects a reason. The request is
                // sent from onActivityResult under reportRequestCode.
                Intent intentReport = new Intent(FeedListMoreDialog.this, FeedReportDialog.class);
                intentReport.putExtra("feed", feed);
                startActivityForResult(intentReport, reportRequestCode);
                break;
            case R.id.more_delete:
                // The network callbacks post to this Handler, which is created in onClick on the
                // UI thread, so the broadcast, DB update, setResult and finish run there. what 512
                // means success and 513 means failure, with the error code string in obj.
                final Handler deleteHandler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                        // On success it broadcasts PHOTO_CHANGE with type photo_delete, lowers the
                        // stored photo count by one, removes the local DB row and returns
                        // RESULT_OK with delete=false.
                        case 512:// 删除图片成功
                            Intent intent=new Intent("PHOTO_CHANGE");//修改图片变化
                            intent.putExtra("type", "photo_delete");
                            sendBroadcast(intent);
                            // The count is stored as a string. For example, "12" is parsed to 12
                            // and written back as "11". A non-numeric value would make parseInt
                            // throw.
                            int photoNum = Integer.parseInt(LoginHelper.getPhotoCount(FeedListMoreDialog.this));
                            LoginHelper.setPhotoCount(FeedListMoreDialog.this, (photoNum-1)+"");
                            FeedDbHelper.deleteFeed(getApplication(), feed.getId(), true);
                            Intent intent2 = new Intent();
                            intent2.putExtra("delete", false);
                            setResult(RESULT_OK, intent2);
                            exitWithAnimation();
                            break;
                        case 513://失败
                            // obj is null when the failure comes from onError, because
                            // sendEmptyMessage carries no object. None of the string comparisons
                            // match null, so that case ends in the del_failed toast.
                            String errorCode = (String) msg.obj;
                            // The code treats "10004" as needing a fresh login. "200002" and
                            // "200005" are handled like a success: the local row is dropped and
                            // RESULT_OK is returned. Any other code only shows a failure toast.
                            // Every branch closes the menu.
                            if ("10004".equals(errorCode)) {
                                AnalyticsHelper.relogin(FeedListMoreDialog.this, "");
                                exitWithAnimation();
                            } else if("200002".equals(errorCode) || "200005".equals(errorCode)){
                                FeedDbHelper.deleteFeed(FeedListMoreDialog.this, feed.getId(), true);
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("delete", false);
                                setResult(RESULT_OK, resultIntent);
                                exitWithAnimation();
                            } else {
                                ToastUtils.show(R.string.del_failed, Toast.LENGTH_SHORT);
                                exitWithAnimation();
                            }
                            break;
                        }
                    }
                };

                // Both callbacks act only when the tag is "delete_feed", which matches the tag
                // passed to deleteFeed in the confirm listener.
                final RequestCallback deleteCallback = new RequestCallback() {

                    @Override
                    public void onError(RequestError error, String tag) {
                        if("delete_feed".equals(tag)){
                            deleteHandler.sendEmptyMessage(513);
                        }
                    }

                    @Override
                    public void onComplete(String response, String tag) {
                        if("delete_feed".equals(tag)){
                            DeleteResponse deleteResponse = new DeleteResponse();
                            deleteResponse.parse(response);
                            // DeleteResponse reports success as resultCode 1. Any other value
                            // passes the parsed error code to the handler for the checks in case
                            // 513.
                            if(deleteResponse.getResultCode()==1) {
                                deleteHandler.sendEmptyMessage(512);
                            } else {
                                deleteHandler.obtainMessage(513, deleteResponse.getErrorCode()).sendToTarget();
                            }
                            return;
                        }
                    }

                    @Override
                    public void onProgress(float progress, String tag) {
                    }

                    @Override
                    public void onStart(String tag) {
                    }

                };
                // Any fragment already tagged "dialog" is removed in the same transaction, so only
                // one confirmation can be on screen. addToBackStack lets Back pop the dialog
                // transaction.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Nothing is deleted until the user confirms. The positive listener starts the
                // request and broadcasts UPDATE_POST right away, before the server replies. The
                // negative listener does nothing.
                DialogFragment dialog = ConfirmDialogBuilder.create(R.string.confirm_del_photo, R.string.comfirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NetworkService.getInstance().deleteFeed(feed.getId(), LoginHelper.getToken(FeedListMoreDialog.this),
                                "delete_feed", deleteCallback);
                        Intent update = new Intent("UPDATE_POST");
                        sendBroadcast(update);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.show(ft, "dialog");
                break;

            default:
                break;
        }
    }

    /**
     * Only RESULT_OK results are handled. A report dialog closed by Cancel or the backdrop sets no
     * result, so nothing is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case sinaRequestCode:
                    // The Sina authorization result goes on only when ShareService and its auth
                    // handler both exist. Otherwise it is dropped.
                    if(ShareService.getInstance() != null && ShareService.getInstance().getAuthHandler() != null){
                        ShareService.getInstance().getAuthHandler().onAuthResult(requestCode, resultCode, data);
                    }
                    break;
                case reportRequestCode:
                    // report_type is the reason code set by FeedReportDialog.submitReport. If the
                    // extra is missing, it defaults to -1.
                    int reportType = data.getIntExtra("report_type", -1);
                    DebugLog.debug("ykq", "report");
                    Analytics.logEvent("DetailMore", Analytics.EVENTS[22]);
                    // what 1 means failure, with the error code string in obj, or null when it
                    // comes from onError. what 2 means success. Both close the menu.
                    final Handler reportHandler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                            case 1:
                                String errorCode = (String) msg.obj;
                                // "1001" triggers a fresh login. "1101" returns RESULT_OK with
                                // delete=true to the caller. "4001" shows the already-reported
                                // toast. Everything else, including null, shows the generic
                                // failure toast.
                                if ("1001".equals(errorCode)) {
                                    AnalyticsHelper.relogin(FeedListMoreDialog.this, "");
                                } else if("1101".equals(errorCode)){
                                    Intent intent = new Intent();
                                    intent.putExtra("delete", true);
                                    setResult(RESULT_OK, intent);
                                } else if ("4001".equals((String) msg.obj)) {
                                    ToastUtils.show(R.string.report_repeat, Toast.LENGTH_SHORT);
                                } else {
                                    ToastUtils.show(R.string.report_fail, Toast.LENGTH_SHORT);
                                }
                                exitWithAnimation();
                                break;
                            case 2:
                                ToastUtils.show(R.string.report_success, Toast.LENGTH_SHORT);
                                exitWithAnimation();
                                break;
                            default:
                                break;
                            }
                        }
                    };

                    RequestCallback reportCallback = new RequestCallback() {

                        @Override
                        public void onError(RequestError error, String tag) {
                            reportHandler.sendEmptyMessage(1);
                        }

                        @Override
                        public void onComplete(String response, String tag) {
                            JsonBaseParser reportResponse = new JsonBaseParser();
                            reportResponse.onRawResponse(response);
                            // An errorCode of 1 counts as success. Any other int is turned into a
                            // string for the handler's comparisons, so 4001 becomes "4001" and
                            // shows report_repeat.
                            if(reportResponse.getErrorCode()==1) {
                                reportHandler.sendEmptyMessage(2);
                            } else {
                                reportHandler.obtainMessage(1, String.valueOf(reportResponse.getErrorCode())).sendToTarget();
                            }
                        }

                        @Override
                        public void onProgress(float progress, String tag) {
                        }

                        @Override
                        public void onStart(String tag) {
                        }
                    };
                    // The login token is the first argument of reportFeed, followed by the feed
                    // id, reason code and request tag.
                    String myself = LoginHelper.getToken(FeedListMoreDialog.this);
                    NetworkService.getInstance().reportFeed(myself, feed.getId(),reportType, "requestReport", reportCallback);

                    break;
            }
        }
    }

    /**
     * 淡出效果
     */
    final void exitWithAnimation() {
        // overridePendingTransition must come right after finish() to replace the default
        // transition. 0 means no enter animation for the screen below, and the menu plays the
        // fade-out resource.
        finish();
        overridePendingTransition(0, R.anim.feedlist_more_dialog_exit_animation);
    }
}

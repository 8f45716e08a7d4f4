/*
 * Builds a shareable card for one feed and sends a snapshot of it to WeChat, QQ, Weibo or the
 * device gallery. The card shows either the single cover image or a multi-photo FeedDisplayer,
 * plus the author's avatar, nickname, the feed tags and a QR code of feed.getLocation2(). A share
 * click goes through saveAndShare, which snapshots generateLayout on the UI thread, writes a PNG
 * on a worker thread, then returns to the UI thread to call the chosen share method. Each share
 * method first calls canShare, which reads load results kept in loadedImages by
 * FeedCardImageLoadCallback or asks the FeedDisplayer. Weibo results come back through
 * onNewIntent, or onCreate after a restore, and end in onResponse.
 */
package cn.dradaria.neoshare.feed.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.PackageUtils2;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.connect.share.QQShare;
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

@Instrumented
public class FeedCardShareActivity extends AbstractActivity implements
        View.OnClickListener, IWeiboHandler.Response {

    private static final String TAG = FeedCardShareActivity.class
            .getSimpleName();

    private ImageView coverView;
    private FeedDisplayer feedDisplayer;

    /**
     * The container whose drawing cache becomes the shared PNG, so everything inside it is what
     * the recipient sees.
     */
    private View generateLayout;
    private ImageView avatarView;
    private ImageView qrCodeView;
    private TextView nicknameView;
    private TextView titleView;
    private TextView singleModeView;
    private TextView multiModeView;
    private View modeChangeView;

    private View weixinFriendButton;
    private View weixinButton;
    private View qqButton;
    private View qzoneButton;
    private View sinaButton;
    private View saveButton;

    private Feed feed;
    private Tencent tencent;
    private IWeiboShareAPI weiboShareApi;
    /**
     * Maps an image URL to its load outcome: true after a non-null bitmap arrives, false after a
     * failure, and no entry while still loading. canShare treats a missing entry as not loaded.
     */
    private Map<String, Boolean> loadedImages;
    /**
     * Number of snapshot jobs in flight. It is raised in saveAndShare and lowered in the UI-thread
     * callback, so both changes happen on the UI thread. Any value above zero makes further share
     * clicks return early.
     */
    private int savingCount = 0;
    /**
     * Pixel caps for the cover height, worked out once in initViews. Zero means they have not been
     * computed yet.
     */
    private int singlePhotoMaxHeight;
    private int multiPhotoMaxHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        // Without a Feed extra nothing can be drawn. The activity finishes, and the trace is
        // closed before the early return so the start and end calls stay paired.
        feed = getIntent().getParcelableExtra("feed");
        if (feed == null) {
            finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        NeoLog.info(TAG, "onCreate:" + feed.getCoverUrl());
        setContentView(R.layout.feed_card_share);

        showBackView();
        setTitleText(R.string.generate_feed_card);
        // Must exist before initViews, because initViews starts image loads whose callbacks write
        // into this map.
        loadedImages = new HashMap<String, Boolean>();
        initViews();

        tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                getApplicationContext());
        weiboShareApi = WeiboShareSDK.createWeiboAPI(mContext,
                "YOUR_WEIBO_APP_KEY");
        weiboShareApi.registerApp();
        // On a recreated activity the launching intent is passed to the Weibo API. Any share
        // result it carries is then delivered to onResponse.
        if (savedInstanceState != null) {
            weiboShareApi.handleWeiboResponse(getIntent(), this);
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * Sizes and fills the card views, then chooses multi mode for feeds with more than one photo
     * and cover mode otherwise. It also wires the mode tabs and, through initShareViews, the share
     * buttons.
     */
    private void initViews() {
        int photosCount = feed.getPhotos() == null ? 0 : feed.getPhotos()
                .size();
        // The caps come from the screen height minus the status bar and fixed dp blocks for the
        // other card parts. At density 1 with an 800 px screen and a 25 px status bar, available
        // is 725. A multi-photo feed gets 725-29-97-80-130 = 389, a single-photo feed gets
        // 725-29-97-130 = 469, and the multi cap is 389 in both cases.
        if (singlePhotoMaxHeight <= 0) {
            int availableHeight = XApplication.getDeviceHeight()
                    - XApplication.getStatusBarHeight()
                    - CommonUtils.dipToPx(this, 50.0F);
            int nicknameHeight = CommonUtils.dipToPx(this, 29.0F);
            int generateHeight = CommonUtils.dipToPx(this, 97.0F);
            int feedTitleHeight = CommonUtils.dipToPx(this, 80.0F);
            int otherHeight = CommonUtils.dipToPx(this, 130.0F);
            if (photosCount > 1) {
                singlePhotoMaxHeight = availableHeight - nicknameHeight
                        - generateHeight - feedTitleHeight - otherHeight;
            } else {
                singlePhotoMaxHeight = availableHeight - nicknameHeight
                        - generateHeight - otherHeight;
            }
            multiPhotoMaxHeight = availableHeight - nicknameHeight
                    - generateHeight - feedTitleHeight - otherHeight;
            NeoLog.info(TAG, "setupView mSinglePhotoMaxHeight:"
                    + singlePhotoMaxHeight + ";mMultiPhotoMaxHeight:"
                    + multiPhotoMaxHeight);
        }
        coverView = (ImageView) findViewById(R.id.cover);
        // Sizes the cover from the dimensions the Feed declares, before any image has loaded.
        // FeedCardImageLoadCallback resizes it again from the real bitmap once it arrives.
        updateCoverHeight(feed.getCoverWidth(), feed.getCoverHeight());
        feedDisplayer = (FeedDisplayer) findViewById(R.id.feed_displayer);
        generateLayout = findViewById(R.id.generate_layout);
        avatarView = (ImageView) findViewById(R.id.avatar);
        qrCodeView = (ImageView) findViewById(R.id.qr_code);
        nicknameView = (TextView) findViewById(R.id.nickname);
        titleView = (TextView) findViewById(R.id.feed_title);
        modeChangeView = findViewById(R.id.mode_change);
        NeoLog.info(TAG, "photoCount:" + photosCount);
        // Starts in multi mode and enables the mode tabs. Single-photo or photo-less feeds hide
        // the tabs and load the cover in ARGB_8888, with a callback that records the result for
        // canShare.
        if (photosCount > 1) {
            coverView.setVisibility(View.GONE);
            feedDisplayer.setVisibility(View.VISIBLE);
            feedDisplayer.displayFeedWithState(feed, true, true);
            modeChangeView.setVisibility(View.VISIBLE);

            singleModeView = (TextView) findViewById(R.id.single_mode);
            multiModeView = (TextView) findViewById(R.id.multi_mode);
            singleModeView.setOnClickListener(this);
            multiModeView.setOnClickListener(this);
        } else {
            modeChangeView.setVisibility(View.GONE);
            coverView.setVisibility(View.VISIBLE);
            feedDisplayer.setVisibility(View.GONE);
            ImageLoader.INSTANCE.displayImage(getContext(), coverView,
                    feed.getCoverUrl(),
                    ImageOptions.configOptions(Bitmap.Config.ARGB_8888),
                    new FeedCardImageLoadCallback(feed.getCoverUrl()));
        }
        titleView.setText(feed.getTags());
        ImageLoader.INSTANCE.displayImage(getContext(), avatarView, feed
                .getUser().getAvatarUrl(), ImageOptions.avatarOptions(), null);
        nicknameView.setText(feed.getUser().getNickname());
        // The QR code is a 67 dp square encoding feed.getLocation2(), drawn into the card so it
        // appears in the snapshot.
        int qrCodeLength = CommonUtils.dipToPx(getContext(), 67.0F);
        qrCodeView.setImageBitmap(com.github.shenyuanqing.zxingsimplify.zxing.encoding.EncodingUtils
                .createQRCode(feed.getLocation2(), qrCodeLength, qrCodeLength, null));
        initShareViews();
    }

    private void initShareViews() {
        weixinFriendButton = findViewById(R.id.share_weixinfriend);
        weixinButton = findViewById(R.id.share_weixin);
        qqButton = findViewById(R.id.share_qq);
        qzoneButton = findViewById(R.id.share_qzone);
        sinaButton = findViewById(R.id.share_sina);
        saveButton = findViewById(R.id.save);

        weixinFriendButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
        sinaButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    /**
     * Applies calculateCoverHeight to the cover's layout height. The cast requires the cover's
     * parent to be a FrameLayout, otherwise it throws ClassCastException.
     */
    private void updateCoverHeight(int coverWidth, int coverHeight) {
        float maxCoverHeight = calculateCoverHeight(coverWidth, coverHeight);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverView
                .getLayoutParams();
        params.height = (int) maxCoverHeight;
        coverView.setLayoutParams(params);
    }

    /**
     * Scales the image to the full device width while keeping its aspect ratio, truncates to int,
     * and caps the result at singlePhotoMaxHeight. A 540x720 cover on a 1080 px wide screen gives
     * 1080/540*720 = 1440, which is then capped to, say, 389. A width of 0 gives Infinity, which
     * becomes Integer.MAX_VALUE and is capped. Width and height both 0 give NaN, which casts to 0.
     */
    private float calculateCoverHeight(int coverWidth, int coverHeight) {
        float maxCoverHeight = (int) (((float) XApplication.getDeviceWidth()) / coverWidth * coverHeight);
        if (maxCoverHeight > singlePhotoMaxHeight) {
            maxCoverHeight = singlePhotoMaxHeight;
        }
        return maxCoverHeight;
    }

    /**
     * Share buttons pass their own id to saveAndShare, which later uses it to pick the target. The
     * two mode tabs act only when switching to the other mode: they restyle both tabs, swap the
     * visible view and redisplay the content.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
        case R.id.share_weixinfriend:
            saveAndShare(R.id.share_weixinfriend);
            break;

        case R.id.share_weixin:
            saveAndShare(R.id.share_weixin);
            break;

        case R.id.share_qq:
            saveAndShare(R.id.share_qq);
            break;

        case R.id.save:
            saveAndShare(R.id.save);
            break;

        case R.id.share_sina:
            saveAndShare(R.id.share_sina);
            break;

        case R.id.multi_mode:
            // The visibility check stops a tap on the already-active tab from redrawing the grid.
            if (feedDisplayer.getVisibility() != View.VISIBLE) {
                singleModeView.setTextColor(getResources().getColor(
                        R.color.a5a5a5));
                multiModeView.setTextColor(getResources().getColor(
                        R.color.c000000));
                singleModeView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.single_mode_normal, 0, 0);
                multiModeView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.multi_mode_selected, 0, 0);
                feedDisplayer.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.GONE);
                feedDisplayer.displayFeedWithState(feed, true, true);
            }
            break;

        case R.id.single_mode:
            if (coverView.getVisibility() != View.VISIBLE) {
                singleModeView.setTextColor(getResources().getColor(
                        R.color.c000000));
                multiModeView.setTextColor(getResources().getColor(
                        R.color.a5a5a5));
                singleModeView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.single_mode_selected, 0, 0);
                multiModeView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.multi_mode_normal, 0, 0);
                feedDisplayer.setVisibility(View.GONE);
                coverView.setVisibility(View.VISIBLE);
                // A new callback is registered each time, so the cover's entry in loadedImages is
                // refreshed by this reload.
                ImageLoader.INSTANCE.displayImage(getContext(), coverView,
                        feed.getCoverUrl(),
                        ImageOptions.configOptions(Bitmap.Config.ARGB_8888),
                        new FeedCardImageLoadCallback(feed.getCoverUrl()));
            }
            break;
        }
    }

    /**
     * Takes a snapshot of the current card and shares it with the target named by shareTarget. The
     * drawing cache must be read on the UI thread, the PNG is written off it, and the share call
     * goes back to the UI thread.
     */
    private void saveAndShare(final int shareTarget) {
        // Allows one snapshot at a time, so a double tap cannot start two writes to the same file.
        if (savingCount > 0) {
            NeoLog.error(TAG, "option abandoned. runningCount: " + savingCount);
            return;
        }
        savingCount++;
        // The temp path depends on which view is visible right now, so the mode in use at click
        // time decides the file name.
        final String path = ensureSharePath(feed.getCoverUrl());
        NeoLog.info(TAG, "saveToShare path:" + path);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final File file = new File(path);
        // Removes a card written earlier to the same path before the new one is written.
        if (file.exists()) {
            file.delete();
        }

        // Destroying the cache before rebuilding it makes the snapshot show the current layout and
        // not an older cached frame.
        generateLayout.destroyDrawingCache();
        generateLayout.setDrawingCacheEnabled(true);
        generateLayout.buildDrawingCache();

        final Bitmap bmp = generateLayout.getDrawingCache();
        NeoLog.info(TAG, "saveToShare bmp:" + bmp);
        new Thread() {
            @Override
            public void run() {
                boolean written = false;
                if (bmp != null) {
                    FileOutputStream stream = null;
                    try {
                        Bitmap newBmp = Bitmap.createBitmap(bmp);
                        stream = new FileOutputStream(file);
                        // PNG is lossless, so the quality value of 100 is ignored. written is true
                        // only when compress reports success. Any exception is logged and leaves
                        // written false.
                        written = newBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    } catch (Exception e) {
                        NeoLog.info(
                                TAG,
                                "saveToShare exception:"
                                        + e.getMessage());
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Sharing and the counter update go back to the UI thread because they show
                // toasts, touch views and start other apps; this runs even when the bitmap was
                // null or the write failed, in which case an empty path is passed on.
                final String sharePath = written ? path : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Disabling the cache here comes after the worker has finished with bmp,
                        // because this runnable is posted only after the write.
                        generateLayout.setDrawingCacheEnabled(false);
                        // Lowering the counter before dispatching lets the next click start a new
                        // snapshot.
                        savingCount--;
                        switch (shareTarget) {
                        case R.id.share_weixinfriend:
                            shareToWeChatTimeline(sharePath);
                            break;

                        case R.id.share_weixin:
                            shareToWeChat(sharePath);
                            break;

                        case R.id.share_qq:
                            shareToQQ(sharePath);
                            break;

                        case R.id.save:
                            saveToAlbum(sharePath);
                            break;

                        case R.id.share_sina:
                            shareToSina(sharePath);
                            break;
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The load check comes first, so an unfinished card shows the load-failure toast even if a
     * file was written. A path that is present is passed to the media scanner so galleries can
     * list the file.
     */
    private void saveToAlbum(String path) {
        if (!canShare()) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showToast(R.string.save_error);
            return;
        }
        ToastUtil.showToast(R.string.save_message);

        File file = new File(path);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));
    }

    /**
     * A temp path is derived from the cover URL, keyed by the visible mode, so single and multi
     * cards are written to different files and a local cover file is never overwritten. Returns
     * null for a null URL.
     */
    private String ensureSharePath(String path) {
        if (path == null) {
            return null;
        }
        path = CommonUtils.getTempPathFor(
                coverView.getVisibility() == View.VISIBLE ? "single"
                        : "multi", path);
        return path;
    }

    private boolean isWeChatInstalled() {
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil
                    .showToast(XApplication.getContext().getResources()
                            .getString(R.string.wxapp_not_installed));
            return false;
        }
        return true;
    }

    private boolean isWeChatSupported() {
        // A WeChat API level below this constant cannot post to the timeline, so the user gets a
        // toast and the share stops.
        if (WXApi.INSTANCE.getWXAppSupportAPI() < 0x21020001) {
            ToastUtil.showToast(XApplication.getContext().getResources()
                    .getString(R.string.share_wx_friends_not_support));
            return false;
        }
        return true;
    }

    /**
     * Cover mode reads the cover URL's entry in loadedImages. The value can be unboxed directly
     * because entries are only ever put as true or false. Multi mode asks the FeedDisplayer
     * whether every item has loaded. On false it shows the toast itself, so callers just return.
     */
    private boolean canShare() {
        boolean loaded = false;
        if (coverView.getVisibility() == View.VISIBLE) {
            if (loadedImages.containsKey(feed.getCoverUrl())) {
                loaded = loadedImages.get(feed.getCoverUrl());
            }
            NeoLog.info(TAG, "canShare 1:" + loaded);
        } else {
            loaded = feedDisplayer.hasAllItemsLoaded();
            NeoLog.info(TAG, "canShare 2:" + loaded);
        }
        if (!loaded) {
            ToastUtil.showToast(R.string.fedd_card_load_fail);
        }
        return loaded;
    }

    /**
     * 分享到微信朋友圈
     * 
     * @param filePathName
     *            图片文件全路径名
     */
    private void shareToWeChatTimeline(String filePathName) {
        // The checks short-circuit, so only the first failing check shows its toast. The timeline
        // post passes the file path plus an 80x80 thumbnail that is decoded from the same file.
        if (isWeChatInstalled() && isWeChatSupported() && canShare()) {
            NeoLog.debug(TAG, "shareToWeChatTimeLineSingle filePathName:"
                    + filePathName);
            if (!TextUtils.isEmpty(filePathName)) {
                WXMediaMessage msg = new WXMediaMessage();
                WXImageObject imageObject = new WXImageObject();
                imageObject.setImagePath(filePathName);
                msg.mediaObject = imageObject;

                Bitmap original = BitmapFactoryInstrumentation
                        .decodeFile(filePathName);
                Bitmap b = Bitmap.createScaledBitmap(original, 80, 80, true);
                byte[] bytes = BitmapUtil.bitmapToBytes(b, true);
                msg.thumbData = bytes;

                // checkArgs runs after the thumbnail is built, and an invalid image object ends
                // the share without sending.
                if (!imageObject.checkArgs()) {
                    NeoLog.debug(TAG, "Invalid imageObject, cancel Share !");
                    return;
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("1:");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;

                WXApi.INSTANCE.sendReq(req);
            }
        }
    }

    /**
     * 分享到微信好友
     * 
     * @param filePathName
     *            图片文件全路径名
     */
    public void shareToWeChat(String filePathName) {
        // The session share embeds the decoded bitmap itself, not its path, along with a 150x150
        // thumbnail.
        if (!isWeChatInstalled()) {
            return;
        }
        if (!canShare()) {
            return;
        }
        if (!TextUtils.isEmpty(filePathName)) {
            WXMediaMessage msg = new WXMediaMessage();
            Bitmap bitmap = BitmapFactoryInstrumentation
                    .decodeFile(filePathName);
            WXImageObject imgObj = new WXImageObject(bitmap);
            msg.mediaObject = imgObj;
            Bitmap thumBmp = Bitmap.createScaledBitmap(bitmap,
                    150, 150, true);
            msg.thumbData = BitmapUtil.bitmapToBytes(thumBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            WXApi.INSTANCE.sendReq(req);
        }
    }

    /**
     * Tags a request with its type prefix plus the current millis, such as "img" followed by the
     * time. A null type yields the millis alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * 分享图片到QQ上
     * 
     * @param imagePath
     *            图片全路径名
     */
    public void shareToQQ(String imagePath) {
        // QQ is detected by its package name, and a toast is shown if it is not installed. The
        // Bundle asks for an image-only share from the local file path.
        if (!PackageUtils2.isPackageInstalled(XApplication.getContext(),
                "com.tencent.mobileqq")) {
            ToastUtil.showToast(XApplication.getContext().getString(
                    R.string.msg_qq_not_install));
            return;
        }
        if (!canShare()) {
            return;
        }
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        final Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,
                QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        // The listener shows a toast on success or error and nothing on cancel.
        tencent.shareToQQ(FeedCardShareActivity.this, params,
                new IUiListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(UiError arg0) {
                        ToastUtil.showToast(R.string.share_fail);

                    }

                    @Override
                    public void onComplete(Object arg0) {
                        ToastUtil.showToast(R.string.share_success);
                    }
                });
    }

    /**
     * When the Weibo app does not report API support, the user sees the not-installed toast.
     * Otherwise the decoded image is sent with a millis transaction id, and the result returns
     * through onNewIntent.
     */
    public void shareToSina(String filePath) {
        NeoLog.info(TAG, "shareToSina");
        if (weiboShareApi.isWeiboAppSupportAPI()) {
            if (canShare()) {
                NeoLog.info(TAG, "shareToSina 1");
                if (!TextUtils.isEmpty(filePath)) {
                    WeiboMessage weiboMessage = new WeiboMessage();
                    ImageObject imageObject = new ImageObject();
                    imageObject.setImageObject(BitmapFactoryInstrumentation
                            .decodeFile(filePath));
                    weiboMessage.mediaObject = imageObject;
                    SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                    request.transaction = String.valueOf(System
                            .currentTimeMillis());
                    request.message = weiboMessage;
                    weiboShareApi.sendRequest(FeedCardShareActivity.this,
                            request);
                }
            }
        } else {
            ToastUtil.showToast(R.string.weibo_uninstalled);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo reports a share result by delivering a new intent to this activity, which is
        // forwarded to onResponse.
        weiboShareApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        if (baseResp != null) {
            switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                ToastUtil.showToast(R.string.share_success);
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                ToastUtil.showToast(R.string.share_fail);
                break;
            }
        }
    }

    /**
     * The lifecycle overrides from here down report each transition to ActivityInfo before or
     * after the super call, without changing any activity behaviour.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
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
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    /**
     * Records each image's load outcome in loadedImages so canShare can gate sharing. On success
     * it also resizes the cover to the real bitmap dimensions.
     */
    private class FeedCardImageLoadCallback implements
            LoadCallback<Bitmap> {

        private String imageUrl;

        public FeedCardImageLoadCallback(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        public void onStart2() {
        }

        @Override
        public void onResourceReady(Bitmap result) {
            // A null result changes neither the map nor the height, so canShare keeps treating the
            // cover as not loaded.
            if (result != null) {
                NeoLog.info(TAG, "onLoadComplete:" + imageUrl);
                loadedImages.put(imageUrl, true);
                updateCoverHeight(result.getWidth(), result.getHeight());
            }
        }

        @Override
        public void onFailure(Exception e) {
            NeoLog.info(TAG, "onLoadFail:" + imageUrl);
            loadedImages.put(imageUrl, false);
        }
    }

}

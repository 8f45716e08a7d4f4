/*
 * Lets the user edit the text of a shared item before forwarding it to Weibo, then sends it.
 * onCreate reads the forward type, a ForwardInfo and an optional Feed from the intent. For the
 * "sina" type it pre-fills a post of at most 140 characters and shows the URL as an icon. Send
 * takes one of two routes. Feeds that pass isVrFeed first get their photo from the cache or from
 * Downloader; PathProcessTask then prepares it, it is registered with the Weibo panorama API, and
 * UploadTask uploads it on a worker thread. Background callbacks post numbered messages to
 * ProgressHandler, which drives the progress popup. Other feeds send only text, through
 * TextRepository or WeiboAuthManager.
 */
package cn.dradaria.neoshare.feed.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.upload.UploadListener;
import cn.dradaria.neoshare.feed.upload.UploadTask;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.TextRepository;
import cn.dradaria.neoshare.service.Downloader;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.utils.AtMentionParser;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileMd5;
import cn.dradaria.neoshare.utils.HandlerUtil;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;
import cn.dradaria.neoshare.utils.WeiboStatusApi;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.RoundProgressBar;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转发页面编辑分享内容 只支持分享到微博
 */
@Instrumented
public class ForwardEditActivity extends AbstractActivity implements
        OnClickListener, UploadListener {

    private static final String logTag = ForwardEditActivity.class
            .getSimpleName();
    private EditText shareContent;
    private TextView leftInput;

    private ForwardInfo forwardInfo;
    private String forwardType;
    /**
     * Starts as an empty string so that the length sums in fillInitialContent still work when
     * there is no target URL.
     */
    private String url = "";
    /**
     * Set as a side effect of isPhotoCached: either the photo's own path or the cache path the
     * download writes to.
     */
    private String videoPath;

    private PhotoDownloadListener downloadListener;
    /**
     * Holds at most one live preparation task, because startUpload cancels the previous one before
     * it starts another.
     */
    private AsyncTask<String, Void, String> uploadTask;
    private UploadTask uploadRunnable;
    private Thread workerThread;
    /**
     * Set in onDestroy and read by the Weibo completion callback, so the file upload is not
     * started after the screen is gone.
     */
    private boolean destroyed;

    /**
     * Computed once in onCreate. It decides both whether the visibility selector and popup are
     * built and which send route onNextClick takes.
     */
    private boolean visibilityEnabled;
    private View visibilityRoot;
    private TextView publicVisible;
    private TextView onlyFriendsVisible;
    private TextView onlySelfVisible;

    /**
     * Created fresh in startPublish on the UI thread. Download, upload and Weibo callbacks all
     * post to it so that view updates run on that thread.
     */
    private ProgressHandler handler;
    private PopupWindow progressPopup;
    private RoundProgressBar progressBar;
    private TextView hintView;

    private Feed feed;
    /**
     * 0 is public, 1 is friends only and 2 is self only, as set by onClick. It is sent unchanged
     * to uploadPanorama.
     */
    private int visibility = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_edit);

        Intent i = getIntent();
        forwardType = i.getStringExtra("forward");
        forwardInfo = i.getParcelableExtra("forwardinfo");
        feed = i.getParcelableExtra("feed");
        // Must run after feed has been read from the intent, because isVrFeed tests that field.
        visibilityEnabled = isVrFeed();

        if (forwardInfo != null
                && !TextUtils.isEmpty(forwardInfo.getTargetUrl())) {
            url = forwardInfo.getTargetUrl();
        }

        // Both init calls must come before fillInitialContent, which writes into shareContent and
        // leftInput.
        initTitleBar();
        initViews();
        // 转发分享到微博
        if ("sina".equals(forwardType)) {
            // Pre-filled content and the preview image appear only for the "sina" forward type;
            // for any other type the editor starts empty.
            setTitleText(R.string.forward_to_weibo);
            fillInitialContent();
            showFirstImage();
        }
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private void initViews() {
        shareContent = (EditText) findViewById(R.id.share_content);
        leftInput = (TextView) findViewById(R.id.left_input);

        visibilityRoot = findViewById(R.id.status_visible_root);
        // The selector views are looked up only for VR feeds, so their fields stay null otherwise.
        // onClick can only be reached from those views, so this causes no problem.
        if (visibilityEnabled) {
            publicVisible = (TextView) visibilityRoot
                    .findViewById(R.id.public_visible);
            publicVisible.setOnClickListener(this);
            // Public is pre-selected to match the default visibility of 0.
            publicVisible.setSelected(true);
            onlyFriendsVisible = (TextView) visibilityRoot
                    .findViewById(R.id.only_friends_visible);
            onlyFriendsVisible.setOnClickListener(this);
            onlySelfVisible = (TextView) visibilityRoot
                    .findViewById(R.id.only_self_visible);
            onlySelfVisible.setOnClickListener(this);
            visibilityRoot.setVisibility(View.VISIBLE);
            // The popup is built up front so that progressBar and hintView exist before any
            // progress message arrives.
            ensurePopup();
        } else {
            visibilityRoot.setVisibility(View.GONE);
        }
    }

    private void ensurePopup() {
        if (progressPopup == null) {
            createPopup();
        }
    }

    private void initTitleBar() {
        showBackView();
        showPublishView(R.string.send);
    }

    /**
     * Builds the post as author mention, then clipped title and description, a space, the URL, a
     * space, the @ text and a space. The body gets whatever is left of the 140-character budget.
     */
    private void fillInitialContent() {
        StringBuilder sb = new StringBuilder();
        String shareEdit2 = forwardInfo.getTitle();
        String shareEdit3 = forwardInfo.getDescription();

        if (!TextUtils.isEmpty(shareEdit3)) {
            // The description is joined to the title with a newline only when the title is
            // non-empty.
            shareEdit2 += (TextUtils.isEmpty(shareEdit2) ? "" : "\n")
                    + shareEdit3;
        }

        String shareEdit1 = "";
        if (forwardInfo.getUser() != null) {
            shareEdit1 = getString(R.string.share_edit4, forwardInfo.getUser()
                    .getNickName());
        }
        String at;
        at = getString(R.string.at_neoshare);
        // The fixed parts (mention, @ text, URL) plus 2 characters of separators are reserved
        // before the body is sized.
        int textLength = shareEdit1.length() + at.length() + url.length() + 2;

        LogUtil2.logErrorTag(logTag, "shareEdit1" + shareEdit1);
        LogUtil2.logErrorTag(logTag, "mUrl" + url);
        LogUtil2.logErrorTag(logTag, "textLength" + textLength);

        int leftLength = 140 - textLength;
        LogUtil2.logErrorTag(logTag, "buildInitContent leftLength:"
                + leftLength);
        if (shareEdit2 != null) {
            // Example: a 10-character mention, an 8-character @ text and a 20-character URL give
            // textLength 40 and leftLength 100. With a 3-character apostrophe string, a
            // 150-character body is cut to 97 characters plus the apostrophe, 100 in total.
            if (shareEdit2.length() > leftLength) {
                String apostrophe = getResources().getString(
                        R.string.apostrophe);
                leftLength -= apostrophe.length();
                // If the apostrophe alone exceeds the space left, the body is dropped entirely
                // rather than cut with a negative index.
                if (leftLength >= 0) {
                    shareEdit2 = shareEdit2.substring(0, leftLength)
                            + apostrophe;
                } else {
                    shareEdit2 = "";
                }
            }
        } else {
            shareEdit2 = "";
        }
        sb.append(shareEdit1).append(shareEdit2).append(" ");
        // The text so far is put in the editor first so that the URL's start offset is measured
        // from the editor's real length.
        shareContent.setText(sb.toString());// 此处为了获取文字长度
        int urlStart = shareContent.getText().length();
        // The URL occupies the half-open range from urlStart to urlEnd, which highlightRange
        // covers with an icon.
        int urlEnd = url.length() + urlStart;
        sb.append(url).append(" ").append(at).append(" ");

        SpannableString spanner = new SpannableString(sb.toString());
        // Turns @mentions in the assembled text into styled spans before it is shown.
        spanner = AtMentionParser.linkifyAtMentions(getContext(), spanner);

        shareContent.setText(spanner);
        // The watcher is attached only after the initial text is set. From then on every edit,
        // including the setText in highlightRange, refreshes the counter.
        shareContent.addTextChangedListener(textWatcher);
        // 为了显示剩余字数
        updateWordCount();
        highlightRange(urlStart, urlEnd);
        // Places the cursor after the trailing space so the user types at the end.
        shareContent.setSelection(shareContent.getText().length());
    }

    private void showFirstImage() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int margin = res.getDimensionPixelOffset(R.dimen.margin_30);
        // Makes a square cell one third of the usable width. For example, a 1080 px screen with a
        // 45 px margin gives (1080 - 90) / 3 = 330 px.
        int width = (dm.widthPixels - margin * 2) / 3;
        ImageView imageView = (ImageView) findViewById(R.id.first_img);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                width);
        imageView.setLayoutParams(params);
        imageView.setMinimumHeight(width);
        imageView.setMinimumWidth(width);

        ImageLoader.INSTANCE.displayImage(this, imageView, forwardInfo.getImageUrl(),
                ImageOptions.configOptions(null), null);
        // VR feeds get a "360°" badge over the preview.
        if (visibilityEnabled) {
            TextView flag = (TextView) findViewById(R.id.vr_flag);
            flag.setBackgroundResource(R.drawable.icon_vr_duration);
            flag.setPadding(CommonUtils.dipToPx(getContext(), 20.0F), 0, 0, 0);
            flag.setText("360°");
            flag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 用bbs_url图标显示url地址所在区段
     */
    private void highlightRange(int s, int e) {
        // Sized to its intrinsic bounds, because an ImageSpan draws nothing without bounds.
        Drawable drawable = getResources().getDrawable(R.drawable.bbs_url);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // The SpannableString copy keeps the mention spans already in the text and adds the icon
        // on top. The URL characters stay in the text, so they still count toward the 140 limit
        // and are still sent.
        SpannableString spannableString = new SpannableString(shareContent.getText());
        // Exclusive on both ends, so text typed right before or after the URL does not become part
        // of the icon.
        spannableString.setSpan(imageSpan, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        LogUtil2.logErrorTag("urlspan", spannableString.toString().length() + "");
        shareContent.setText(spannableString);
        LogUtil2.logErrorTag("urlspan", shareContent.getText().toString());
    }

    /**
     * Sends the edited text. When the item has a feed id, the app server reposts it; otherwise the
     * text becomes the title of a direct SDK share.
     */
    private void shareTextToWeibo() {
        String usrAppId = AccountPrefs.getAppTokenId(ForwardEditActivity.this);
        String userInputStr = shareContent.getText().toString();
        // 转发分享到微博
        if ("sina".equals(forwardType)) {
            if (!TextUtils.isEmpty(forwardInfo.getFeedId())) {
                String weiboToken = AccountPrefs.getWeiboAccessToken(this);

                // The repost is sent with type 1 and the stored Weibo token. The callback maps the
                // result "1" to success and "9030" to the no-link message; any other result is a
                // failure.
                TextRepository.getInstance().requestText(usrAppId, userInputStr, forwardInfo.getFeedId(), 1, weiboToken,
                        new DataCallback() {

                            public void handleResult(String result) {
                                if (String.valueOf(1).equals(result)) {
                                    ToastUtil
                                            .showToast(R.string.share_success);
                                } else if ("9030".equals(result)) {
                                    ToastUtil.showToast(R.string.weibo_repost_no_link);
                                } else {
                                    ToastUtil.showToast(R.string.share_fail);
                                }
                            }
                            @Override
                            public void onSuccess3(Object o) {
                                String resultCode = (String)o;
                                handleResult(resultCode);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                ToastUtil
                                        .showToast(R.string.network_error);
                            }
                        });

                // The "sharing" toast appears at once. The outcome toast comes later from the
                // callback, after the screen has already finished.
                ToastUtil.showToast(R.string.sharing);
            } else {
                forwardInfo.setTitle(userInputStr);
                shareForward(forwardInfo);
            }
            // Runs on both routes right after the request starts, without waiting for any result.
            ForwardEditActivity.this.finish();
        }
    }

    private void shareForward(ForwardInfo forwardInfo) {
        // Both outcomes show a toast and call finish; the caller has already called finish too.
        WeiboAuthManager.getInstance().share(forwardInfo,
                new WeiboCallbacks.ShareCallback() {

                    @Override
                    public void onSuccess() {
                        ToastUtil.showToast(R.string.share_success);
                        ForwardEditActivity.this.finish();
                    }

                    @Override
                    public void onFailure() {
                        ToastUtil.showToast(R.string.share_fail);
                        ForwardEditActivity.this.finish();
                    }
                }
        );
    }

    @Override
    protected void onNextClick() {
        // The same flag that shows the visibility selector also sends VR feeds down the photo
        // upload route.
        if (visibilityEnabled) {
            startPublish();
        } else {
            shareTextToWeibo();
        }
    }

    private boolean isVrFeed() {
        // True only for a non-null feed whose type equals 1 and that is marked anonymous.
        return feed != null && feed.getType() == 1 && feed.isAnonymous();
    }

    private boolean isPhotoCached() {
        // Assumes the feed has at least one photo. The first photo's original path is used
        // directly if that file exists.
        videoPath = feed.getPhotos().get(0).getOriginPath();

        File file = new File(videoPath);
        if (file.exists()) {
            return true;
        }
        // Otherwise videoPath becomes the cache path. The caller uses it either as the file to
        // upload or as the download destination, and presence is checked under
        // Constant.weiboVrPath by file name.
        videoPath = CommonUtils.getCacheFilePath(videoPath);
        file = new File(Constant.weiboVrPath + CommonUtils.getFileName(videoPath));
        return file.exists();
    }

    private void startPublish() {
        // The keyboard is hidden and the popup shown before any background work, and a new handler
        // is made for this attempt.
        KeyboardUtil.hideKeyboard(visibilityRoot);
        showPopup();
        handler = new ProgressHandler();
        if (isPhotoCached()) {
            startUpload(videoPath);
        } else {
            downloadPhoto();
        }
    }

    private void downloadPhoto() {
        hintView.setText(R.string.photo_download);
        // The listener keeps the original URL so it reacts only to this download's events. The
        // file is written to the cache path that isPhotoCached left in videoPath.
        downloadListener = new PhotoDownloadListener(feed.getPhotos().get(0).getOriginPath());
        Downloader.INSTANCE.addOnDownloadListener(downloadListener);
        Downloader.INSTANCE.download(feed.getPhotos().get(0).getOriginPath(), videoPath);
    }

    private void startUpload(String path) {
        // Shared by the cached path and the download-complete message. Progress resets to 0
        // because the same bar was just used for the download.
        progressBar.setProgress(0);
        hintView.setText(R.string.photo_upload);
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        // Uses the thread pool executor instead of AsyncTask's default serial executor, so other
        // AsyncTasks in the app cannot queue ahead of it.
        uploadTask = new PathProcessTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    private void showPopup() {
        // The failure handlers dismiss the popup and null it out, so a retry has to build it again
        // here.
        if (progressPopup == null) {
            createPopup();
        }
        progressPopup.showAtLocation(shareContent, Gravity.LEFT, 0, 0);
    }

    private void createPopup() {
        progressPopup = new PopupWindow(this);
        View v = LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.video_progress_dialog, null);
        progressBar = (RoundProgressBar) v
                .findViewById(R.id.video_deal_progress);
        hintView = (TextView) v.findViewById(R.id.hint);
        progressPopup.setContentView(v);
        progressPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        progressPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        progressPopup.setFocusable(true);
        progressPopup.setOutsideTouchable(true);
        progressPopup.setBackgroundDrawable(new ColorDrawable());
    }

    private void updateWordCount() {
        // Shows 140 minus the current length, with a floor of 0. For example, 150 characters shows
        // 0, not -10.
        int leftInputCount = 140
                - getContentText().length();
        if (leftInputCount >= 0) {
            leftInput.setText(String.valueOf(leftInputCount));
        } else {
            leftInput.setText("0");
        }
    }

    private String getContentText() {
        String text = shareContent.getText().toString();
        return text == null ? "" : text;
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            ForwardEditActivity.this.updateWordCount();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                                      int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onDestroy() {
        if (downloadListener != null) {
            // The download is paused and the listener removed so that Downloader events no longer
            // reach this destroyed activity.
            Downloader.INSTANCE.pause(downloadListener.getUrl(),
                    CommonUtils.getCacheFilePath(downloadListener.getUrl()));
            Downloader.INSTANCE.removeOnDownloadListener(downloadListener);
        }
        // The image preparation task and the worker upload are cancelled here. A pending Weibo
        // request still completes, but its result is ignored.
        destroyed = true;
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        if (uploadRunnable != null) {
            uploadRunnable.cancel(true);
        }
        if (handler != null) {
            // Drops queued progress and result messages so none of them touches views after
            // destruction.
            handler.removeCallbacksAndMessages(null);
        }
        if (progressPopup != null) {
            progressPopup.dismiss();
            progressPopup = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The cancel toast is shown on back even when a share request has already started.
        ToastUtil.showToast(R.string.weibo_share_cancel);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        com.welvilio.agent.android.harvest.crash.CrashTrail.getInstance().onClickEventEnter(view, this);
        // Works like a radio group: each branch selects exactly one option and stores its
        // visibility code.
        switch (view.getId()) {
            case R.id.public_visible:
                publicVisible.setSelected(true);
                onlyFriendsVisible.setSelected(false);
                onlySelfVisible.setSelected(false);
                visibility = 0;
                break;

            case R.id.only_friends_visible:
                publicVisible.setSelected(false);
                onlyFriendsVisible.setSelected(true);
                onlySelfVisible.setSelected(false);
                visibility = 1;
                break;

            case R.id.only_self_visible:
                publicVisible.setSelected(false);
                onlyFriendsVisible.setSelected(false);
                onlySelfVisible.setSelected(true);
                visibility = 2;
                break;

            default:
                break;
        }

    }

    @Override
    public void onProgress2(float progress) {
        // These UploadListener callbacks come from the UploadTask thread. They are forwarded as
        // messages 4, 6 and 5 so the handler runs them on the UI thread.
        HandlerUtil.postObjectNow(handler, 4, progress);
    }

    @Override
    public void onSuccess() {
        HandlerUtil.postMessage(handler, 6);
    }

    @Override
    public void onFailure() {
        HandlerUtil.postMessage(handler, 5);
    }

    private void uploadVideoToWeibo(final String path) {
        // Rebuilds the SDK token from the stored access token and expiry.
        Oauth2AccessToken accessToken = new Oauth2AccessToken(AccountPrefs.getWeiboAccessToken(
                XApplication.getContext()), AccountPrefs.getWeiboAccessExpire(XApplication.getContext()));
        WeiboStatusApi weiboApi = new WeiboStatusApi(accessToken);
        File file = new File(path);
        // Registers the file with its name, its byte size as a string and its MD5, together with
        // the post text and the chosen visibility, before any bytes are sent.
        weiboApi.uploadPanorama(CommonUtils.getFileName(path), String.valueOf(file.length()), FileMd5.computeMd5(file),
                shareContent.getText().toString(), visibility, new RequestListener() {
                    @Override
                    public void onWeiboException(WeiboException error) {
                        HandlerUtil.postMessage(handler, 5);
                    }

                    @Override
                    public void onComplete(String response) {
                        try {
                            NeoLog.info("vr", "arg0: " + response);
                            JSONObject object = new JSONObject(response);
                            String token = object.optString("fileToken");
                            // The reply's length field is multiplied by 1024 before it is passed
                            // to UploadTask. For example, 512 becomes 524288.
                            int length = object.optInt("length") * 1024;
                            if (destroyed) {
                                return;
                            }
                            startVideoUpload(token, length, path);
                        } catch (JSONException e) {
                            ToastUtil.showToast(R.string.share_fail);
                        }
                    }
                });
    }

    private void startVideoUpload(String token, int length, String path) {
        // Only one upload runs at a time: any earlier one is cancelled. The new thread reports
        // back through this activity's UploadListener methods.
        if (uploadRunnable != null) {
            uploadRunnable.cancel(true);
        }
        uploadRunnable = new UploadTask(token, length, path, this);
        workerThread = new Thread(uploadRunnable);
        workerThread.start();
    }

    /**
     * 1/4: 下载/上传进度, 2: 下载完成, 3: 下载失败, 5: 分享失败, 6: 分享成功
     */
    private class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            float progress;
            switch (msg.what) {
                case 1:
                case 4:
                    progress = (Float) msg.obj;
                    // Progress arrives as a fraction and the bar takes an integer percentage. For
                    // example, 0.42 becomes 42.
                    progressBar.setProgress((int) (progress * 100));
                    break;

                case 2:
                    String path = (String) msg.obj;
                    // A finished download feeds its output file into the same preparation and
                    // upload step used for cached photos.
                    startUpload(path);
                    break;

                case 3:
                    ToastUtil.showToast(R.string.download_failure);
                    // Nulling the popup after dismissing it lets showPopup rebuild it on the next
                    // attempt.
                    if (progressPopup != null) {
                        progressPopup.dismiss();
                        progressPopup = null;
                    }
                    break;

                case 5:
                    ToastUtil.showToast(R.string.share_fail);
                    if (progressPopup != null) {
                        progressPopup.dismiss();
                        progressPopup = null;
                    }
                    break;

                case 6:
                    ToastUtil.showToast(R.string.share_success);
                    finish();
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Downloader sends events for every download to all of its listeners, so each callback first
     * checks that the URL is this photo's.
     */
    class PhotoDownloadListener implements
            cn.dradaria.neoshare.service.DownloadListener2 {

        String url;

        public PhotoDownloadListener(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public void onStart(String url, String outputFile) {
        }

        @Override
        public void onProgress(String url, String outputFile, float progress) {
            if (this.url.equals(url)) {
                HandlerUtil.postObjectNow(handler, 1,
                        progress);
            }
        }

        @Override
        public void onError(String url, String errorMsg) {
            if (this.url.equals(url)) {
                HandlerUtil.postObjectMessage(handler, 3,
                        300);
            }
        }

        @Override
        public void onComplete(String url, String outputFile) {
            if (this.url.equals(url)) {
                HandlerUtil.postObjectMessage(handler,
                        2, outputFile);
            }
        }
    }

    /**
     * Prepares the image with BitmapUtil off the UI thread, then starts the Weibo registration on
     * the UI thread using the prepared path.
     */
    class PathProcessTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return processPath(params);
        }

        @Override
        protected void onPostExecute(String path) {
            onProcessed(path);
        }

        protected String processPath(String... params) {
            return BitmapUtil.prepareUploadImage(params[0]);
        }

        protected void onProcessed(String path) {
            super.onPostExecute(path);
            uploadVideoToWeibo(path);
        }
    }

    /**
     * The lifecycle overrides from here on only report to ActivityInfo around the superclass
     * calls.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }
    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }
    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity(); }
}

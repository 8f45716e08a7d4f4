/*
 * Full-screen activity that shows a panoramic photo or video, taken either from a URI extra or
 * from the first photo of a feed fetched by id. playWithUri sends http and https URIs to remote
 * handling, where jpg, jpeg and png images load from a local cache file or are downloaded into it
 * first, and mp4 files play from the URL. Any other URI goes to local mode, where back and the
 * next button return a result with the position and type extras to the caller. Lifecycle callbacks
 * are forwarded to the displayer's renderer, and a guide overlay shows until the user dismisses it
 * once.
 */
package cn.dradaria.neoshare.video.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.FeedDetailRequest;
import cn.dradaria.neoshare.service.DownloadListener2;
import cn.dradaria.neoshare.sharesdk.WxMultiShareDownloader;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.List;

/**
 * 全景照片/视频播放器
 */
@Instrumented
public class Insta360DisPlayerActivity extends AbstractActivity implements View.OnClickListener {

    private static final String TAG = Insta360DisPlayerActivity.class.getSimpleName();

    private Insta360Displayer mInsta360Displayer;

    private View mGuideView;

    /**
     * Chooses what back does: true returns a result to the caller, false just finishes.
     */
    private boolean mIsLocalMode = false;

    /**
     * Read from the "next" extra; only local mode shows the next button based on it.
     */
    private boolean mShowNext = false;
    /**
     * 标记本地全景照片的位置
     */
    private int mCurrentPosition;
    /**
     * 标记本地全景照片的类型图片/视频
     */
    private int mSelectionType = -1;


    public static void newInstanceWithUri(Context context, String videoUri, int flags) {
        // Shows the next button by default.
        newInstanceWithUri(context, videoUri, true, flags);
    }

    public static void newInstanceWithUri(Context context, String videoUri,
            boolean showNext, int flags) {
        // Under a monkey test run nothing is started.
        if (MonkeyUtils.isMonkeyTest()) {
            return;
        }
        Intent intent = new Intent(context, Insta360DisPlayerActivity.class);
        intent.putExtra("uri", videoUri);
        intent.putExtra("next", showNext);
        intent.setFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Same as the flags overload, but leaves the intent's flags unset.
     */
    public static void newInstanceWithUri(Context context, String videoUri,
            boolean showNext) {
        if (MonkeyUtils.isMonkeyTest()) {
            return;
        }
        Intent intent = new Intent(context, Insta360DisPlayerActivity.class);
        intent.putExtra("uri", videoUri);
        intent.putExtra("next", showNext);
        context.startActivity(intent);
    }

    public static void newInstanceWithFeedId(Context context, String feedId) {
        if (MonkeyUtils.isMonkeyTest()) {
            return;
        }
        Intent intent = new Intent(context, Insta360DisPlayerActivity.class);
        intent.putExtra("feedId", feedId);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_vr_displayer);
        // 导航页面/
        mGuideView = findViewById(R.id.rl_vr_guide);
        mInsta360Displayer = (Insta360Displayer) findViewById(R.id.vr_display);
        mGuideView.setOnClickListener(this);
        mInsta360Displayer.setViewClickListener(this);
        // 隐藏操作器/
        mInsta360Displayer.hideController();
        mInsta360Displayer.hideNextView();
        // Without a network the screen closes even for a local URI; the trace is ended here
        // because the return skips the call below.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error);
            this.finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        } else {
            // 1.播放本地全景/
            // 2.播放远程视频/
            // 3.播放远程图片/
            String uri = getIntent().getStringExtra("uri");
            String feedId = getIntent().getStringExtra("feedId");
            // 标记是否要展示下一个按钮
            mShowNext = getIntent().getBooleanExtra("next", false);
            // A feed id takes precedence over a URI; with neither, playWithUri receives null,
            // shows a toast and closes the screen.
            if (feedId == null) {
                playWithUri(uri);
            } else {
                makeFeedDetailRequest(feedId);
            }
            initGuideView();
            ActivityInfo.endTraceActivity(getClass().getName());
        }
    }

    private void makeFeedDetailRequest(String entityId) {
        FeedDetailRequest request = new FeedDetailRequest(entityId,
                new ResultCallback<Feed>() {

                    @Override
                    public void onSuccess(Feed result) {
                        if (result == null) {
                            ToastUtil.showToast(R.string.network_error);
                        } else {
                            List<Photo> photos = result.getPhotos();
                            // A feed without photos leaves the screen open with nothing loaded.
                            if (photos.size() <1) {
                                return;
                            }
                            // The response can arrive after the user has left, so a finishing
                            // activity is not handed a resource.
                            if (isFinishing()) {
                                return;
                            }
                            playWithUri(photos.get(0).getOriginPath());
                        }
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        // A failed request only shows a toast; the screen stays open.
                        ToastUtil.showToast(R.string.network_error);
                    }
                });
        request.execute();
    }

    private void playWithUri(String uri) {
        NeoLog.debug(TAG, "uri: " + uri);
        if (TextUtils.isEmpty(uri)) {
            ToastUtil.showToast(R.string.video_noexist);
            this.finish();
            return;
        }
        // Extension checks use the lower-cased copy so .MP4 or .JPG also match, while the original
        // URI is the one loaded.
        String lowerUri = uri.toLowerCase();
        if (URLUtil.isHttpUrl(uri) || URLUtil.isHttpsUrl(uri)) {
            handleRemoteVrResources(uri, lowerUri);
        } else {
            handleLocalVrResources(uri, lowerUri);
        }
    }

    private void initGuideView() {
        // Defaults to true, so the guide appears until a tap or back dismisses it and stores
        // false.
        boolean shouldShowGuide = SecurePrefs.getBoolean2(
                XApplication.getContext(), "vr_guide_first", true);
        if (shouldShowGuide) {
            mGuideView.setVisibility(View.VISIBLE);
        }
    }

    private void handleLocalVrResources(String uri, String uri2) {
        mIsLocalMode = true;
        if (mShowNext) {
            mInsta360Displayer.showNextView();
        } else {
            mInsta360Displayer.hideNextView();
        }
        // Only mp4 files get the playback controller; any other local file is loaded without it.
        if (uri2.endsWith(".mp4")) {
            // 1.显示视频控制器/
            mInsta360Displayer.showController();
        }
        mInsta360Displayer.initWithUrl(uri);
        Intent intent = getIntent();
        // Type and position come from the launching intent, defaulting to -1 and 0, and are echoed
        // back by backToImageSelection.
        mSelectionType = intent.getIntExtra("type", -1);
        mCurrentPosition = intent.getIntExtra("position", 0);
    }

    private void handleRemoteVrResources(String uri, String uri2) {
        mIsLocalMode = false;
        mInsta360Displayer.hideNextView();
        // Remote images are shown from a local file: the cached copy if it exists, otherwise the
        // downloaded file once mDownloadListener's onComplete loads it. The listener is registered
        // before the cache check.
        if (uri2.endsWith(".jpg") ||
                uri2.endsWith(".jpeg") ||
                uri2.endsWith(".png")) {
            // 1.检查缓存是否存在/
            WxMultiShareDownloader.INSTANCE.addOnDownloadListener(mDownloadListener);
            String filePath = CommonUtils.getVideoPath(uri);
            NeoLog.debug(TAG, "filePath: " + filePath);
            File file = new File(filePath);
            if (file.exists()) {
                NeoLog.debug(TAG, "Vr Image Cache Found !");
                mInsta360Displayer.initWithUrl(filePath);
            } else {
                NeoLog.debug(TAG, "Vr Image Cache Not Found !");
                // The download target is the same path the cache check looks at, so a later visit
                // finds the file.
                WxMultiShareDownloader.INSTANCE.download(uri, CommonUtils.getVideoPath(uri));
            }
        } else if (uri2.endsWith(".mp4")) {
            mInsta360Displayer.showController();
            mInsta360Displayer.initWithUrl(uri);
        }
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
        case R.id.iv_back:
            // In local mode the back icon returns a result with isFinish false, while the next
            // button below sends isFinish true.
            if (mIsLocalMode) {
                backToImageSelection(false);
            } else {
                this.finish();
            }
            break;
        case R.id.tv_next_btn:
            backToImageSelection(true);
            break;
        case R.id.rl_vr_guide:
            // Tapping the guide hides it and stores false so it is not shown again.
            SecurePrefs.putBoolean(XApplication.getContext(), "vr_guide_first", false);
            mGuideView.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NeoLog.debug(TAG, "onConfigurationChanged: " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
        // The displayer adjusts to the new orientation after the base class has handled the
        // change.
        mInsta360Displayer.updateOrientationChanged();
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        if (mInsta360Displayer != null) {
            // The renderer is resumed and paused together with the activity.
            mInsta360Displayer.onRenderResume();
        }
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
        if (mInsta360Displayer != null) {
            mInsta360Displayer.onRenderPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInsta360Displayer != null) {
            mInsta360Displayer.onRenderDestroy();
        }
        // Removes the listener added for remote images so the shared downloader stops calling into
        // this activity after it is destroyed.
        WxMultiShareDownloader.INSTANCE.removeOnDownloadListener(mDownloadListener);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the guide if it is showing; otherwise it follows the same
        // local-or-remote rule as the back icon.
        if (mGuideView.getVisibility() == View.VISIBLE) {
            SecurePrefs.putBoolean(XApplication.getContext(), "vr_guide_first", false);
            mGuideView.setVisibility(View.GONE);
        } else {
            if (mIsLocalMode) {
                backToImageSelection(false);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns RESULT_OK with the position, the type and whether the caller should finish too, then
     * closes.
     */
    private void backToImageSelection(boolean isFinish) {
        Intent intent = new Intent();
        intent.putExtra("position", mCurrentPosition);
        intent.putExtra("type", mSelectionType);
        intent.putExtra("isFinish", isFinish);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Callbacks from the shared downloader; they act on whatever URL and path they are given.
     */
    private DownloadListener2 mDownloadListener = new DownloadListener2() {

        @Override
        public void onStart(String httpUrl, String dest) {
            NeoLog.debug(TAG, "onStart: \nhttpUrl: " + httpUrl + "\ndestPath: " + dest);
        }

        @Override
        public void onProgress(String httpUrl, String destPath, float i) {
            NeoLog.debug(TAG, "onProgress: \nhttpUrl: " + httpUrl + "\ndestPath: " + destPath + "\nprogress: " + i);
        }

        @Override
        public void onError(String httpUrl, String destPath) {
            NeoLog.debug(TAG, "onError: \nhttpUrl: " + httpUrl + "\ndestPath: " + destPath);
            // Deletes the partial file at destPath + ".tmp" so it does not remain after a failed
            // download.
            String path = destPath + ".tmp";
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            ToastUtil.showToast(R.string.network_error);
        }

        @Override
        public void onComplete(String httpUrl, String destPath) {
            NeoLog.debug(TAG, "onComplete: \nhttpUrl: " + httpUrl + "\ndestPath: " + destPath);
            // Loads the downloaded file, the same path later visits find as the cache.
            mInsta360Displayer.initWithUrl(destPath);
        }
    };

    @Override
    public void finish() {
        super.finish();
        // The finish is reported to the activity tracing after the base finish runs.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onStart() {
        // Start tracing wraps super.onStart, so the trace covers the base class work.
        ActivityInfo.onStartTrace(this
                .getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this
                .getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}

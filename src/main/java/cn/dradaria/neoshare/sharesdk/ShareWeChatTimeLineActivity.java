/*
 * Fetches a feed by the id in the launching intent, then hands it to WeChatShareHelper for a
 * timeline share and closes. The class also carries a download-and-watermark path driven by the
 * WxMultiShareDownloader singleton. Download callbacks feed progressMap, which drives the round
 * progress bar through progressHandler, and feed downloadResults. Once every url in imagePaths has
 * a result, WaterMarkTask stamps the feed owner's nickname on each downloaded image and writes it
 * into Constant.wxMultiPath. It then shares one image as an SDK image message, or several through
 * a multi-image intent to WeChat's timeline screen. A failed fetch or a back press cancels
 * downloads and deletes the downloaded, ".tmp" and watermark files off the main thread.
 */
package cn.dradaria.neoshare.sharesdk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.FeedDetailRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.DownloadListener2;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import org.apache.commons.codec.digest.DigestUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.RoundProgressBar;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 微信朋友圈分享中间界面
 */
@Instrumented
public class ShareWeChatTimeLineActivity extends AbstractActivity {

    private static final String LOG_TAG = ShareWeChatTimeLineActivity.class.getSimpleName();

    private Feed feed;

    /**
     * Keyed by url: true after onComplete, false after onError. A repeated callback for the same
     * url overwrites its entry, so the size counts distinct urls that have reported.
     */
    private HashMap<String, Boolean> downloadResults = new LinkedHashMap<String, Boolean>();

    private RoundProgressBar progressBar;

    /**
     * Last reported fraction (0 to 1) per url; updateProgress averages these over the size of
     * imagePaths.
     */
    private HashMap<String, Float> progressMap = new HashMap<String, Float>();

    /** 微信分享图片的下载地址列表 **/
    private List<String> imagePaths = new ArrayList<String>();

    /**
     * Null until all downloads have reported; kept so cancelDownloads can cancel a running task.
     */
    private WaterMarkTask waterMarkTask;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogUtil2.logDebugTag(LOG_TAG, "dump onNewIntent");
    }

    /**
     * The boolean argument is ignored; false is always passed up to AbstractActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean signedIn) {
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.activity_wx_multi_share);

        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        LogUtil2.logDebugTag(LOG_TAG, "dump onCreate");

        // The watermark cache files are written under this directory, so it must exist before
        // WaterMarkTask runs.
        CommonUtils.ensureDirExists(Constant.wxMultiPath);

        // getExtras() returns null when the intent carries no extras, so callers must start this
        // screen with extras; a missing key yields an empty id.
        String feedId = getIntent().getExtras().getString("EXTRA_SHARE_FEED_ID", "");
        LogUtil2.logDebugTag(LOG_TAG, "onCreate feedId: " + feedId);

        // 添加分享微信下载监听
        WxMultiShareDownloader.INSTANCE.addOnDownloadListener(downloadListener);

        // 网络请求获得feed
        FeedDetailRequest request = new FeedDetailRequest(feedId, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                handleFeed((Feed) data);
            }

            // On a failed fetch, any started downloads are stopped and their files removed before
            // the screen closes.
            @Override
            public void onFail(NetworkException exception) {
                ToastUtil.showToast(R.string.network_error);
                cancelDownloads();
                finish();
            }
        });
        // The result arrives in the callbacks above, and onSuccess passes it on to handleFeed.
        request.execute();
    }

    /**
     * A null feed is handled the same way as a network failure: toast, cleanup, finish.
     */
    private void handleFeed(Feed data) {
        LogUtil2.logDebugTag(LOG_TAG, "onSuccess: " + data);
        feed = data;
        if (feed == null) {
            ToastUtil.showToast(R.string.network_error);
            cancelDownloads();
            finish();
        } else {
            shareFeedToWeChat();
        }
    }

    /**
     * The checks below only show a toast; the share through WeChatShareHelper and the finish()
     * still run in every case. The version test compares against a fixed minimum API value.
     */
    private void shareFeedToWeChat() {
        /** 未安装微信或微信版本不支持朋友圈分享时给出提示 **/
        int wxAppSupportAPI = WXApi.INSTANCE.getWXAppSupportAPI();
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(mContext.getResources().getString(R.string.wxapp_not_installed));
        } else if (wxAppSupportAPI < 553779201) {
            ToastUtil.showToast(mContext.getResources().getString(R.string.share_wx_friends_not_support));
        }
        // 通过分享帮助类分享到微信
        WeChatShareHelper shareHelper = new WeChatShareHelper(mContext, 1);
        // The helper builds its request from a ForwardInfo made from the fetched feed.
        shareHelper.share(new ForwardInfo().buildFrom(feed));
        finish();
    }

    /**
     * 分享到微信朋友圈单张，水印图处理过
     * 
     * @param picPath
     */
    private void shareSingleToTimeLine(String picPath) {
        NeoLog.debug("sharedebug", "shareToWeChatTimeLineSingle");

        // 微信图片消息体
        WXImageObject imageObject = new WXImageObject();
        // The SDK reads the image from this local path, so the watermark file must still exist
        // when WeChat picks it up.
        imageObject.setImagePath(picPath);

        // 微信消息及缩略图
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imageObject;

        // The full image is decoded only to build the thumbnail below.
        Bitmap originWaterBitmap = BitmapFactoryInstrumentation.decodeFile(picPath);
        // Scaled to exactly 80x80 with filtering, without keeping the aspect ratio.
        Bitmap waterThumb = Bitmap.createScaledBitmap(originWaterBitmap, 80, 80, true);
        mediaMessage.thumbData = BitmapUtil.bitmapToBytes(waterThumb, true);

        NeoLog.debug(LOG_TAG, " size : " + originWaterBitmap.getByteCount() + " === " + waterThumb.getByteCount());

        NeoLog.debug(LOG_TAG, "shareToWeChatTimeLineSingle# origin water img width: " + originWaterBitmap.getWidth()
                + " height: " + originWaterBitmap.getHeight());
        NeoLog.debug(LOG_TAG, "shareToWeChatTimeLineSingle# thumb water img width: " + waterThumb.getWidth()
                + " height: " + waterThumb.getHeight());

        // If the image object fails the SDK's own check, nothing is sent, but onPostExecute still
        // finishes the activity.
        if (!imageObject.checkArgs()) {
            NeoLog.debug(LOG_TAG, "Invalid imageObject, cancel Share !");
            return;
        }

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        // For example, "1:" plus the current milliseconds gives something like "1:12345".
        request.transaction = createTransactionId("1:");
        request.message = mediaMessage;
        request.scene = SendMessageToWX.Req.WXSceneTimeline;
        WXApi.INSTANCE.sendReq(request);
    }

    /**
     * A null type yields the bare millisecond timestamp.
     */
    private String createTransactionId(String type) {
        // type + 当前时间作为transaction
        return null == type ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 分享到微信朋友圈多张
     * 
     * @param imageList
     */
    private void shareMultipleToTimeLine(final List<Uri> imageList) {
        NeoLog.debug("sharedebug", "shareToWeChatMulti");
        Intent intent = new Intent();
        // Names WeChat's timeline share activity directly instead of letting the system offer a
        // chooser.
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");

        /** 判断是否有安装微信 **/
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
        // An empty result means no installed activity matches this component and action, so the
        // method stops after a toast.
        if (resInfoList == null || resInfoList.size() == 0) {
            NeoLog.debug("sharedebug", "shareToWeChatMulti not install ");
            ToastUtil.showToast(R.string.wechat_not_install);
            return;
        }

        intent.putExtra("Kdescription", feed.getTags());
        // The cast needs an ArrayList; WaterMarkTask builds its result as one.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) imageList);

        // NEW_TASK lets WeChat's screen start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * 图片下载完毕逻辑处理
     */
    private void notifyDownloadResult() {

        /** checkAllDone **/
        Set<HashMap.Entry<String, Boolean>> entrys = downloadResults.entrySet();
        LogUtil2.logDebugTag(LOG_TAG, "notifyResult: map size: " + entrys.size() + " url size: " + imagePaths.size());
        // Acts only once the number of distinct reported urls equals the number of paths, e.g. 3
        // paths need 3 entries.
        if (entrys.size() == imagePaths.size()) {
            boolean allDone = true;

            for (HashMap.Entry<String, Boolean> entry : entrys) {
                // Any false entry turns allDone to false; true entries keep the current value. For
                // example, {a:true, b:false, c:true} gives false. allDone is only logged, and
                // watermarking starts either way.
                allDone = entry.getValue() == Boolean.valueOf(false) ? entry.getValue() : allDone;
            }

            if (allDone) {
                LogUtil2.logDebugTag(LOG_TAG, "Download Success !");
            } else {
                LogUtil2.logDebugTag(LOG_TAG, "Download Fail !");
            }

            // The listener is removed first, so later callbacks cannot reach this check again and
            // start a second task.
            WxMultiShareDownloader.INSTANCE.removeOnDownloadListener(downloadListener);

            waterMarkTask = new WaterMarkTask();
            waterMarkTask.execute();
        }
    }

    /**
     * Runs off the main thread. For each url in imagePaths order, it decodes the downloaded file,
     * adds the nickname watermark and saves it as md5(url)+suffix. Any url that throws is left out
     * of the returned list of file URIs.
     */
    @Instrumented
    private class WaterMarkTask extends AsyncTask<Void, Void, List<Uri>> {

        /**
         * Set in doInBackground and read in onPostExecute to log the elapsed time.
         */
        private long startTime;

        @Override
        protected List<Uri> doInBackground(Void... params) {
            startTime = System.currentTimeMillis();

            if (imagePaths != null) {
                int listSize = imagePaths.size();
                List<Uri> imageList = new ArrayList<Uri>(listSize);

                for (int i = 0; i < listSize; i++) {
                    LogUtil2.logDebugTag(LOG_TAG, "Water Task:  " + (i + 1) + "/" + listSize);

                    String url = imagePaths.get(i);
                    // The suffix keeps the dot, so "…/a.jpg" gives ".jpg".
                    String suffix = url.substring(url.lastIndexOf("."));
                    String realPath = CommonUtils.getDownloadPath(url);
                    Bitmap storedBitmap = BitmapFactoryInstrumentation.decodeFile(realPath);

                    try {
                        // Hashing the url gives the same cache name every time, which lets
                        // deleteTempFiles find this file again.
                        String md5 = DigestUtils.md5Hex(url.getBytes());
                        File cacheFile = new File(Constant.wxMultiPath + md5 + suffix);
                        // Any file left by an earlier run for the same url is removed before
                        // writing.
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }

                        String nick = feed.getUser().getNickName();

                        Bitmap waterBitmap = WatermarkHelper.addWatermark(storedBitmap, nick);
                        BitmapUtil.saveBitmapWithoutCompress(cacheFile.getPath(), waterBitmap);
                        // 水印图保存后原图不再在此回收
                        storedBitmap = null;
                        imageList.add(Uri.fromFile(cacheFile));

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This only recycles when an exception hit before the reference was
                        // nulled.
                        if (storedBitmap != null && !storedBitmap.isRecycled()) {
                            storedBitmap.recycle();
                        }

                        // The downloaded original is deleted whether or not its watermark copy was
                        // written.
                        File destFile = new File(realPath);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                    }
                }
                return imageList;

            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Uri> imageList) {
            super.onPostExecute(imageList);
            LogUtil2.logDebugTag(LOG_TAG, " Task done in " + (System.currentTimeMillis() - startTime) + " ms");

            // One file is shared through the SDK with a thumbnail, several through the multi-image
            // intent, and none only logs; the activity finishes in every case.
            if (imageList.size() == 1) {
                NeoLog.debug("sharedebug", "ShareWeChatTimeLineActivity: imageList.size: 1");
                String picPath = imageList.get(0).getPath();
                shareSingleToTimeLine(picPath);

            } else if (imageList.size() > 1) {
                NeoLog.debug("sharedebug", "shareToWeChatTimeLineSingle: multi");
                shareMultipleToTimeLine(imageList);
            } else {
                // ERROR
                LogUtil2.logDebugTag(LOG_TAG, "Error !");
            }

            finish();
        }
    }

    /**
     * Sums the latest fraction per url and divides by the number of paths, so urls with no report
     * yet count as zero. For example, 3 paths with 1.0 and 0.5 reported give 1.5/3 = 0.5, which is
     * 50.
     */
    private void updateProgress(String url, float progress) {
        progressMap.put(url, Float.valueOf(progress));

        Set<Map.Entry<String, Float>> entrys = progressMap.entrySet();
        float total = 0f;
        for (Map.Entry<String, Float> entry : entrys) {
            total += entry.getValue().floatValue();
        }
        int totalProgress = (int) (100 * (total / imagePaths.size()));
        LogUtil2.logDebugTag(LOG_TAG, "totalProgress: " + totalProgress);
        // totalProgress is autoboxed to Integer, which handleMessage casts back.
        progressHandler.obtainMessage(1, totalProgress).sendToTarget();
    }

    /**
     * Progress updates feed the bar; completion and error both record a result and then test
     * whether all urls are done.
     */
    private DownloadListener2 downloadListener = new DownloadListener2() {
        @Override
        public void onStart(String url, String destPath) {
            LogUtil2.logDebugTag(LOG_TAG, "onStart: \nhttpUrl: " + url + "\ndestPath: " + destPath);
        }

        @Override
        public void onProgress(String url, String destPath, float progress) {
            LogUtil2.logDebugTag(LOG_TAG, "onProgress: \nhttpUrl: " + url + "\ndestPath: " + destPath + "\nprogress: "
                    + progress);
            updateProgress(url, progress);
        }

        @Override
        public void onError(String url, String destPath) {
            LogUtil2.logDebugTag(LOG_TAG, "onError: \nhttpUrl: " + url + "\ndestPath: " + destPath);
            downloadResults.put(url, Boolean.valueOf(false));
            notifyDownloadResult();
        }

        @Override
        public void onComplete(String url, String destPath) {
            LogUtil2.logDebugTag(LOG_TAG, "onComplete: \nhttpUrl: " + url + "\ndestPath: " + destPath);
            downloadResults.put(url, Boolean.valueOf(true));
            notifyDownloadResult();
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the activity.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                // The bar becomes visible on the first update and stays visible after that.
                if (progressBar != null) {
                    Integer progress = (Integer) msg.obj;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Cleanup is started before the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {

        ToastUtil.showToast(R.string.share_wechat_timeline_cancel);
        cancelDownloads();
        super.onBackPressed();
    }

    /**
     * 取消下载并清理文件
     */
    private void cancelDownloads() {
        /** 取消所有下载请求 **/
        WxMultiShareDownloader.INSTANCE.cancelAll();

        if (waterMarkTask != null) {
            // cancel(true) may interrupt the worker thread, and it also keeps onPostExecute from
            // running.
            waterMarkTask.cancel(true);
        }

        // 删除已下载的多张图片
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                deleteTempFiles();
                return null;
            }
        }.execute();

    }

    /**
     * Rebuilds the same names WaterMarkTask and the downloader use for each url: the download
     * path, that path plus ".tmp", and the md5-named watermark copy. Each one is deleted if it
     * exists.
     */
    private void deleteTempFiles() {

        for (String url : imagePaths) {
            String realPath = CommonUtils.getDownloadPath(url);
            String suffix = url.substring(url.lastIndexOf("."));
            String md5 = DigestUtils.md5Hex(url.getBytes());

            // realPath
            File destFile = new File(realPath);
            if (destFile.exists()) {
                destFile.delete();
            }

            // tmpPath
            File backFile = new File(realPath + ".tmp");
            if (backFile.exists()) {
                backFile.delete();
            }

            // cacheFilePath
            File cacheFile = new File(Constant.wxMultiPath + md5 + suffix);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }

        }

    }

    @Override
    protected void onDestroy() {
        // The singleton would otherwise keep this listener, and through it the activity, after
        // destroy.
        WxMultiShareDownloader.INSTANCE.removeOnDownloadListener(downloadListener);
        super.onDestroy();
    }

    /**
     * The lifecycle overrides from here down wrap each super call in ActivityInfo tracing calls.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        ActivityInfo.endTraceActivity(getClass().getName());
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
    	ActivityInfo.onStartTrace(this.getClass().getSimpleName());
    	super.onStart();
    	ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	ActivityInfo.stopActivity();
    }
}

/*
 * Shows one photo in full size, with its URL passed in the "photo_detail" bundle. The local path
 * is derived from the URL. If the file is already there, an external viewer opens at once and this
 * activity finishes. Otherwise the app's shared DownloadManager downloads the file. Its callbacks
 * post messages to DownloadHandler, which updates the progress bar and opens the viewer on
 * completion. onDestroy detaches the callback and pauses the task so nothing runs after the
 * activity is gone.
 */
package cn.dradaria.neoshare.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.ToastUtils;

import java.io.File;

public class PhotoDetailActivity extends AbstractActivity implements
        OnClickListener {
    String photoId;
    String photoUrl;
    private String photoPath;// 图片存储路径
    private Context appContext;
    private com.dradaria.download.DownloadManager downloader;
    private ImageView backView;
    private TextView percentView;
    private ProgressBar progressBar;
    private com.dradaria.download.DownloadTask downloadTask;
    private DownloadHandler handler;
    /**
     * Message codes that downloadListener posts to DownloadHandler and that handleMessage switches
     * on.
     */
    private final int startMessage = 16;
    private final int progressMessage = 17;
    private final int errorMessage = 18;
    private final int completeMessage = 19;
    int count = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_photo_detail);
        appContext = this.getApplicationContext();
        handler = new DownloadHandler();
        downloader = ((XApplication) appContext).getDownloadManager();
        backView = (ImageView) this.findViewById(R.id.p_back);
        backView.setOnClickListener(this);
        percentView = (TextView) this.findViewById(R.id.percent);
        progressBar = (ProgressBar) this.findViewById(R.id.p_progressbar);
        // getExtras() is dereferenced, so the starting intent must carry extras. If the
        // "photo_detail" bundle itself is missing, nothing is loaded and the screen stays empty.
        Bundle bundle = getIntent().getExtras().getBundle(
                "photo_detail");
        if (bundle != null) {
            photoId = bundle.getString("photoId");
            photoUrl = bundle.getString("url");
            // Without a URL there is neither a path nor a download source, so the user gets a
            // toast and the activity finishes.
            if (photoUrl == null) { // 显示照片详情失败
                ToastUtils.show(R.string.photo_info_error, Toast.LENGTH_SHORT);
                finish();
            } else {
                // The path is computed from the URL, so a later visit with the same URL finds the
                // downloaded file and skips the download.
                photoPath = AnalyticsHelper.getPhotoPath(photoUrl);
                // 判断图片是否存在, 存在就显示图片，否则下载图片
                File file = new File(photoPath);
                if (file.exists()) {
                    launchPhotoViewer();
                } else {
                    Log.e("chenyu", "downloadPhoto   mOriginUrl:" + photoUrl);
                    downloadTask = new com.dradaria.download.DownloadTask(photoUrl, photoPath);
                    downloadTask.setCallback(downloadListener);
                    downloader.addTask(downloadTask);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared before the task is paused so that late progress or completion
        // calls cannot reach a handler that is about to be nulled.
        if (downloadTask != null) {
            downloadTask.setCallback(null);
            downloader.pauseTask(downloadTask);
            downloadTask = null;
        }
        downloadListener = null;
        handler = null;
    }

    /**
     * Each callback only posts a message, so the view updates and the viewer launch happen in
     * DownloadHandler on the thread that created it in onCreate.
     */
    private com.dradaria.download.DownloadCallback downloadListener = new com.dradaria.download.DownloadCallback() {
        @Override
        public void onStart(com.dradaria.download.DownloadTask task) {
            handler.sendEmptyMessage(startMessage);
        }

        @Override
        public void onProgress(com.dradaria.download.DownloadTask task) {
            handler.obtainMessage(progressMessage, task).sendToTarget();
        }

        @Override
        public void onError(com.dradaria.download.DownloadTask task) {
            handler.sendEmptyMessage(errorMessage);
        }

        @Override
        public void onComplete(com.dradaria.download.DownloadTask task) {
            Log.e("lmw", "----------------------->onComplete");
            handler.sendEmptyMessage(completeMessage);
        }
    };

    private final class DownloadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case startMessage:
                    // The photo directory is created when the first start message arrives, if it
                    // does not exist yet.
                    if (!AnalyticsHelper.isPhotoDirReady()) {
                        AnalyticsHelper.createPhotoDir();
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    percentView.setText("0%");
                    break;
                case progressMessage:
                    com.dradaria.download.DownloadTask _task = (com.dradaria.download.DownloadTask) msg.obj;
                    // Progress is completed size divided by total size, scaled by the bar max of
                    // 100. For example, 512000 of 2048000 bytes gives 0.25, which sets the bar and
                    // the text to 25%.
                    float rate = (float) _task.getCompletedSize() / (float) _task.getTotalSize();
                    int progress = (int) (rate * progressBar.getMax());
                    progressBar.setProgress(progress);
                    // Anything that computes to 100 or more is shown as exactly "100%".
                    if (progress < 100) {
                        percentView.setText(progress + "%");
                    } else {
                        percentView.setText("100%");
                    }
                    break;
                case errorMessage:
                    // On error the user gets a toast only. The progress views stay visible and the
                    // activity remains open.
                    ToastUtils.show(R.string.photo_download_error, Toast.LENGTH_SHORT);
                    break;
                case completeMessage:
                    launchPhotoViewer();
                    break;
            }
        }

    }

    private void launchPhotoViewer() {
        progressBar.setVisibility(View.GONE);
        percentView.setVisibility(View.GONE);
        Intent intent = new Intent("android.intent.action.photo.BROWSE");
        File f = new File(photoPath);
        Log.e("lmw", "--------------->mPhotoPath: " + photoPath);
        intent.setDataAndType(Uri.fromFile(f), "image/*");
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.p_back:
                // Back only finishes the activity. Any running download is stopped by onDestroy.
                finish();
                break;
            default:
                break;
        }
    }
}

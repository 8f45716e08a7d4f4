/*
 * Photo picker for comments. The user chooses one picture from the grid, from a preview screen, or
 * from the camera; the chosen file is compressed if requested, passed to
 * FeedUploadHelper.createTmpFile on a background thread, and broadcast before the screen closes.
 * Tapping an item opens OriginPhotoSelectActivity with request 7, whose result supplies the path
 * and the compress flag. Lifecycle methods report to the ActivityInfo tracer.
 */
package cn.dradaria.neoshare.feed;

import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.im.OriginPhotoSelectActivity;
import cn.dradaria.neoshare.share.BaseImageSelectionActivity;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

@Instrumented
public class CommentPhotoSelectionActivity extends BaseImageSelectionActivity {
    private static final String TAG = CommentPhotoSelectionActivity.class.getSimpleName();

    private boolean showOriginBox = true;

    @Override
    protected void onCreate(Bundle b) {
        // The tracer's start and end calls bracket all of onCreate's work.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(b);
        showNextStep(null);
        // Defaults to true when the caller sets no extra; the value is forwarded to the preview
        // screen as shoose_origin.
        showOriginBox = getIntent().getBooleanExtra("show_origin_box", true);
        adapter.setSelectionMode(1);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void initContent() {
        // Multi-choice is on, yet onNextStep sends only the first selected photo.
        selectionType = 1;
        multiChoice = true;
    }

    @Override
    protected void onNextStep() {
        super.onNextStep();
        ArrayList<Attachment> selectedAttachments = getSelectedAttachments();
        if (selectedAttachments == null || selectedAttachments.size() <= 0) {
            ToastUtil.showToast(R.string.no_selected_photo);
            return;
        }
        for (Attachment attachment : selectedAttachments) {
            // Every selected file must still exist, even though only the first is sent; one
            // missing file aborts the step with a toast.
            if (!FileUtil.fileExists(attachment.getUrl())) {
                ToastUtil.showToast(R.string.msg_select_deleted);
                return;
            }
        }
        // 只取出第一张图片发出
        String path = selectedAttachments.get(0).getUrl();
        processPhoto(path, true);
    }

    @Override
    protected void onMediaSelected(int type, int pos, long itemId, String path) {
        super.onMediaSelected(type, pos, itemId, path);

        loadMediaPage(pos);
    }

    private void loadMediaPage(int pos) {
        Intent intent = new Intent(this, OriginPhotoSelectActivity.class);
        // Nothing opens if the item at pos is null.
        if (attachments != null && attachments.get(pos) != null) {
            intent.putExtra("photoPath", attachments.get(pos).getUrl());
            intent.putExtra("shoose_origin", showOriginBox);
            // Request code 7 is the only code handled in onActivityResult.
            startActivityForResult(intent, 7);
        }
    }

    @Override
    protected void onPhotoTaken() {
        super.onPhotoTaken();
        processPhoto(cameraPhotoPath, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored, which leaves the picker open.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 7:
                // A missing compress extra counts as true, which matches the camera and next-step
                // paths.
                processPhoto(data.getStringExtra("photoPath"), data.getBooleanExtra("compress", true));
                break;
        }
    }

    @Override
    protected void onNextClick() {
        UmengEventTracker.UpLoadPhotoEvents.nextClick();
        onNextStep();
    }

    private void processPhoto(String path, boolean compress) {
        NeoLog.info(TAG, "processPhoto path=" + path + ";compress=" + compress);
        // Progress stays visible until ProcessPhotoTask finishes; the task then sends the
        // broadcast and closes this screen.
        final Photo photo = new Photo();
        photo.setUrl(path);
        photo.setCompress(compress);
        showProgressAnimation();
        new ProcessPhotoTask(photo).start();
    }

    private void sendPhotoBroadcast(Photo photo) {
        Intent intent = new Intent("cn.dradaria.action.selected_comment_photo");
        // Receivers get the processed Photo under photo_detail, and finishing here closes the
        // picker once the result is sent.
        intent.putExtra("photo_detail", photo);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Runs the compression and temp-file work off the main thread; the photo it holds is the one
     * that gets broadcast.
     */
    private class ProcessPhotoTask extends Thread {

        private Photo photo;

        ProcessPhotoTask(Photo photo) {
            this.photo = photo;
        }

        @Override
        public void run() {
            if (photo.getCompress()) {
                boolean ret = FeedUploadHelper.compressPhoto(photo);
                if (!ret) {
                    // If compression fails, the original path is recorded as the compressed path,
                    // so the photo is still sent.
                    photo.setCompressLocalPath(photo.getUrl());
                }
            }
            FeedUploadHelper.createTmpFile(photo);

            // These calls run on this worker thread, not on the main thread.
            hideProgressAnimation();
            sendPhotoBroadcast(photo);
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() { ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();ActivityInfo.stopActivity();
    }

}

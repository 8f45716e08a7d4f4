package cn.dradaria.neoshare.photocontest;

import android.os.Handler;
import android.text.TextUtils;

import cn.dradaria.neoshare.feed.FeedCallbackAdapter;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads a contest work from {@link UploadWorksActivity}: each chosen photo in turn through the
 * queue for photos that are not posts ({@link OtherPhotoUploadManager}, as a photo that is sent
 * whole and not confirmed on its own), then the work (title, text and the photos' upload ids) to
 * the entrant's works ({@link ContestService#uploadWorks}). The screen's handler hears each photo
 * uploaded, the work posted, or a failure; {@link #retry()} goes on from the step that failed.
 */
public class UploadManager implements UploadListener {

    private static final String TAG = "upload_contest_works";

    private static UploadManager instance;

    private final List<String> paths = new ArrayList<String>();
    /** The upload ids of the photos sent so far, in order. */
    private final List<String> uploaded = new ArrayList<String>();
    private String title;
    private String content;
    private Handler handler;
    /** The upload id of the photo on its way, or null. */
    private String sending;

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /** Starts a new work with the screen's chosen photos. */
    public void upload(UploadWorksActivity activity, String content, String title, Handler handler) {
        paths.clear();
        paths.addAll(activity.mFilePaths);
        uploaded.clear();
        this.content = content;
        this.title = title;
        this.handler = handler;
        sendNext();
    }

    /** Sends again what failed: the photo not yet uploaded, or the work. */
    public void retry() {
        sendNext();
    }

    private void sendNext() {
        if (uploaded.size() < paths.size()) {
            OtherPhotoSenderInfo info = SenderInfoFactory.createSenderInfo(new SenderInfoFactory.SenderInfoBuilder()
                    .setPath(paths.get(uploaded.size()))
                    .setType(OtherPhotoSenderInfo.PhotoSenderInfoType.SUBJECT_COVER_PHOTO));
            sending = info.getUuid();
            OtherPhotoUploadManager.getInstance().removeListener(this);
            OtherPhotoUploadManager.getInstance().addListener(this);
            OtherPhotoUploadManager.getInstance().submit(info);
        } else {
            ContestService.INSTANCE.uploadWorks(title, content, TextUtils.join(",", uploaded), TAG,
                    new FeedCallbackAdapter() {
                        @Override
                        public void onResult(String response, String tag) {
                            JsonBaseParser parser = new JsonBaseParser();
                            parser.onRawResponse(response);
                            handler.sendEmptyMessage(parser.getErrorCode() == 1
                                    ? UploadWorksHandler.WORK_POSTED : UploadWorksHandler.FAILED);
                        }

                        @Override
                        public void onError(ServiceError error, String tag) {
                            handler.sendEmptyMessage(UploadWorksHandler.FAILED);
                        }
                    });
        }
    }

    @Override
    public void onUploadSuccess(String channel, Object data) {
        if (channel.equals(sending)) {
            sending = null;
            uploaded.add(channel);
            handler.obtainMessage(UploadWorksHandler.PHOTO_UPLOADED, uploaded.size(), paths.size()).sendToTarget();
            sendNext();
        }
    }

    @Override
    public void onAuthFailed(String channel, String reason) {
        onUploadFailed(channel, reason);
    }

    @Override
    public void onUploadFailed(String channel, String reason) {
        if (channel.equals(sending)) {
            sending = null;
            handler.sendEmptyMessage(UploadWorksHandler.FAILED);
        }
    }

    @Override
    public void onConfirmSuccess(String channel, Object data) {
    }

    @Override
    public void onConfirmFailed(String channel, String reason) {
    }
}

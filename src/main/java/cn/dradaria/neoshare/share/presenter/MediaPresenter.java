/*
 * Loads local media for the picker and prepares a chosen video as a feed's content, running each
 * job as a DatabaseTask. Each of the three job kinds has its own field, and a new job cancels the
 * stored task of the same kind before replacing it; onUpdate cancels all three. Results go
 * straight to the view, while errors are dropped without calling it.
 */
package cn.dradaria.neoshare.share.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.share.MediaBucket;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.share.loader.LocalMediaLoader;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.model.LocalVideo;

import java.util.ArrayList;
import java.util.List;

public class MediaPresenter implements MediaContract.MediaContractPresenter {
    private LocalMediaLoader mediaRepository;

    private MediaContract.MediaContractView view;

    private Context context;

    private DatabaseTask bucketQuery;

    private DatabaseTask<List<Attachment>> attachmentQuery;

    private DatabaseTask<Boolean> videoQuery;

    public MediaPresenter(Context context, MediaContract.MediaContractView view) {
        this.context = context;
        this.view = view;
        this.mediaRepository = new LocalMediaLoader();
    }

    @Override
    public void loadMediaBuckets(int folderType, boolean includeVideo) {
        // The previous bucket task is cancelled before the new one is stored, so a load for an
        // earlier folder type is not left running beside it.
        if (bucketQuery != null) {
            bucketQuery.cancel();
        }
        bucketQuery =
                mediaRepository.loadMediaBuckets(folderType, includeVideo,
                        new DataCallback<List<MediaBucket>>() {
                            @Override
                            public void onSuccess(List<MediaBucket> result) {
                                view.showMediaBuckets(result);
                            }

                            // Errors are ignored, so the view receives no call for a failed bucket
                            // load.
                            @Override
                            public void onError(AccessError error) {
                                /* left empty */
                            }
                        });
    }

    @Override
    public void loadAttachments(int bucketId, boolean includeVideo,
                                int orientationAttr) {
        if (attachmentQuery != null) {
            attachmentQuery.cancel();
        }
        // The returned task is stored, so the cancel before it and the one in onUpdate reach
        // attachment loads.
        attachmentQuery = mediaRepository.loadMediaList(bucketId, includeVideo, orientationAttr,
                new DataCallback<List<Attachment>>() {
                    @Override
                    public void onSuccess(List<Attachment> result) {
                        view.showAttachments(result);
                    }

                    @Override
                    public void onError(AccessError error) {
                        /* left empty */
                    }
                });
    }

    @Override
    public void prepareVideoFeed(final String feedId, List<Attachment> attachments) {
        // Only one video preparation is kept; a new call cancels the pending one first.
        if (videoQuery != null) {
            videoQuery.cancel();
        }
        videoQuery = createVideoFeedTask(context, feedId, attachments, new DataCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                view.onVideoPrepared(result);
            }

            @Override
            public void onError(AccessError error) {
                /* left empty */
            }
        });
    }


    @Override
    public void onReset() {
        /* left empty */
    }

    @Override
    public void onUpdate() {
        if (bucketQuery != null) {
            bucketQuery.cancel();
        }
        if (attachmentQuery != null) {
            attachmentQuery.cancel();
        }
        if (videoQuery != null) {
            videoQuery.cancel();
        }
    }

    /**
     * Builds and submits the task in one step, so the caller gets a task that is already queued
     * and can be cancelled. The first attachment must be a LocalVideo, since it is cast without a
     * check, and any further attachments are ignored. The outcome is false for a null or empty
     * list or when no thumbnail path comes back.
     */
    public DatabaseTask<Boolean> createVideoFeedTask(final Context context,
                                                     final String feedId, final List<Attachment> attachments,
                                                     DataCallback<Boolean> callback) {
        DatabaseTask<Boolean> task = new DatabaseTask<Boolean>(callback) {
            @Override
            protected void doInBackground() {
                boolean result = false;
                if (attachments != null && attachments.size() > 0) {
                    LocalVideo video = (LocalVideo) attachments.get(0);
                    String thumbPath = video.saveThumbnail(context);
                    if (!TextUtils.isEmpty(thumbPath)) {
                        // The photo list holds the thumbnail first and then the video file, each
                        // looked up for this feed through FeedSenderManager.
                        List<Photo> photos = new ArrayList<Photo>();
                        photos.add(FeedSenderManager.getInstance().findPhoto(
                                thumbPath, feedId));
                        photos.add(FeedSenderManager.getInstance().findPhoto(
                                video.getUrl(), feedId));
                        // Sender info for feedId must already exist; it gets the duration as text,
                        // the video url and fixed flags: no encode, no trim, panorama on.
                        FeedSenderInfo sender =
                                ShareManager.getInstance().getSenderInfo(feedId);
                        sender.setPhotos(photos);
                        sender.setVideoTime(String.valueOf(video.getDuration()));
                        sender.setVideoUrl(video.getUrl());
                        sender.setEncode(false);
                        sender.setTrim(false);
                        sender.setPanorama(true);
                        result = true;
                    }
                }
                // Posted on every path that runs to the end, including false, so the callback
                // hears from the task either way.
                postResult(result);
            }
        };
        TaskDispatcher.getInstance().submit(task);
        return task;
    }
}

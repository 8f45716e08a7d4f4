/*
 * Pairs the media picker screen with its presenter: the presenter loads buckets, loads one
 * bucket's attachments and prepares a video feed, and reports each result through the matching
 * view method.
 */
package cn.dradaria.neoshare.share.presenter;

import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.presentation.BaseView;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.share.MediaBucket;

import java.util.List;

public class MediaContract {
    /**
     * The view side: the media picker screen.
     */
    public interface MediaContractView extends BaseView<MediaContractPresenter> {
        boolean isSelectionLocked();

        void showMediaBuckets(List<MediaBucket> buckets);

        void showAttachments(List<Attachment> attachments);

        /**
         * Receives true only when a thumbnail was saved and the feed's sender info was filled in
         * with the video.
         */
        void onVideoPrepared(boolean success);
    }

    public interface MediaContractPresenter extends PresenterView {
        void loadMediaBuckets(int folderType, boolean includeVideo);

        void loadAttachments(int bucketId, boolean includeVideo, int orientationAttr);

        void prepareVideoFeed(String feedId, List<Attachment> attachments);
    }
}

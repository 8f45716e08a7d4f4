/*
 * Implements DeleteCallback by first cancelling the sender entry for the id in the shared
 * FeedSenderManager and calling countUnsendFeeds on the unsent-feed repository. When shouldDelete
 * is set, it then saves whatever sender info the manager still holds for that id. Both
 * repositories are built from the context passed to the constructor.
 */
package cn.dradaria.neoshare.feed.delete;

import android.content.Context;

import cn.dradaria.neoshare.repository.FeedSenderRepository;
import cn.dradaria.neoshare.repository.UnsendFeedRepository;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

public class FeedDeleter implements DeleteCallback {

    private FeedSenderRepository feedRepository;
    private UnsendFeedRepository albumRepository;
    private FeedSenderManager cacheManager;

    public FeedDeleter(Context context) {
        cacheManager = FeedSenderManager.getInstance();
        feedRepository = new FeedSenderRepository(context);
        albumRepository = new UnsendFeedRepository(context);
    }

    @Override
    public void delete(String id, boolean shouldDelete) {
        // Cancellation runs before the lookup below, so the info saved afterwards is the manager's
        // state after cancelling.
        cacheManager.cancelFeedSenderInfo(id);
        albumRepository.countUnsendFeeds(id, null);

        // When the flag is false, only the cancellation and count call above happen; when the
        // manager has no info for the id, nothing is saved.
        if (shouldDelete) {
            FeedSenderInfo feedSender = cacheManager.getFeedSenderInfo(id);
            if (feedSender != null) {
                feedRepository.saveFeedSender(feedSender);
            }
        }

    }
}

/*
 * Loads contest posts in pages of 18 and listens for photo deletions, reporting both to the
 * WaterfallView. Two paging modes share one method: selected works use TagTimeRequest with
 * lastFeedId, other lists use MegagameSortRequest with lastCursor, and each successful page moves
 * the cursor to its last post. onReset registers the broadcast receiver and onUpdate unregisters
 * it, so the view must call them as a pair.
 */
package cn.dradaria.neoshare.contest.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.discovery.MegagameSortRequest;
import cn.dradaria.neoshare.network.discovery.TagTimeRequest;

import java.util.List;
import java.util.Map;

public class WaterfallPresenterImpl implements WaterfallContract.WaterfallPresenter {

    private BroadcastReceiver receiver;
    private WaterfallContract.WaterfallView view;
    private Context context;
    private int tagId = -1;
    private int innerGroupId = -1;
    /**
     * lastFeedId holds the timestamp of the last loaded post and lastCursor holds its
     * getLargestUrl value. The values -1 and "" start the request at the first page.
     */
    private long lastFeedId = -1;
    private String lastCursor = "";
    // whether the selected works are loaded instead of the sorted tag list
    private boolean selectedWorks;

    public WaterfallPresenterImpl(Context context, WaterfallContract.WaterfallView view, Bundle args) {
        this.context = context;
        this.view = view;
        this.view.setPresenter(this);
        tagId = args.getInt("tagId", -1);
        innerGroupId = args.getInt("innerGroupId", -1);
        selectedWorks = args.getBoolean("isSelectedWorks", false);
    }

    @Override
    public void onReset() {
        registerReceiver();
    }

    @Override
    public void onUpdate() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void loadPosts(final String requestCode) {
        // Without a tag id nothing is requested, and the view gets no callback.
        if (this.tagId == -1) {
            return;
        }

        // A refresh resets only the cursor of the active mode, before the request is built, so it
        // starts at the first page.
        if ("grid_refresh".equals(requestCode)) {
             if (selectedWorks) {
                 lastFeedId = -1;
             } else {
                 lastCursor = "";
             }
        }

        ResultCallback resultCallback = new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                onResult(result);
            }

            @Override
            public void onFail(NetworkException e) {
                view.onRequestError(null, requestCode);
            }

            // The result map carries a string "code" and, on success, a "data" list. The view is
            // updated before the cursor moves, and an empty or null page resets the cursor, so the
            // next load starts again from the first page. Code "1001" is passed on, and every
            // other code becomes a null error code.
            public void onResult(Map<String, Object> data) {
                String code = (String) data.get("code");
                if (String.valueOf(1).equals(code)) {
                    List<SimplePost> simplePosts = (List<SimplePost>) data.get("data");
                    view.onPostsLoaded(simplePosts, requestCode);
                    if (selectedWorks) {
                        lastFeedId = (simplePosts != null && simplePosts.size() != 0)
                                ? simplePosts.get(simplePosts.size() - 1).getTimestamp() : -1;
                    } else {
                        lastCursor = (simplePosts != null && simplePosts.size() != 0)
                                ? simplePosts.get(simplePosts.size() - 1).getLargestUrl() : "";
                    }
                } else if ("1001".equals(code)) {
                    view.onRequestError("1001", requestCode);
                } else {
                    view.onRequestError(null, requestCode);
                }
            }
        };



        if (!selectedWorks) {
            ApiRequest<Map<String, Object>> request =
                    new MegagameSortRequest(tagId, 18,
                            lastCursor, innerGroupId, resultCallback);
            request.setTag(requestCode);
            request.execute();

        } else {
            ApiRequest<Map<String, Object>> req = new TagTimeRequest(tagId, 18,
                    lastFeedId, resultCallback);
            req.setTag(requestCode);
            req.execute();
        }
    }

    @Override
    public void updateCursor(List<SimplePost> posts) {
        // Same rule as after a loaded page: the last post decides the cursor, and an empty or null
        // list resets it.
        if (selectedWorks) {
            lastFeedId = (posts != null && posts.size() != 0)
                    ? posts.get(posts.size() - 1).getTimestamp() : -1;
        } else {
            lastCursor = (posts != null && posts.size() != 0)
                    ? posts.get(posts.size() - 1).getLargestUrl() : "";
        }
    }

    /**
     * The receiver object is created once and reused, but it is registered on every call. Only
     * PHOTO_CHANGE intents whose type is photo_delete are forwarded, passing on the feed_id extra
     * unchanged.
     */
    private void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent data) {
                    if (data.getAction().equals("PHOTO_CHANGE") &&
                            "photo_delete".equals(data.getStringExtra("type"))) {
                        String feedId = data.getStringExtra("feed_id");

                        view.onPostDeleted(feedId);
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");

        context.registerReceiver(receiver, filter);
    }
}

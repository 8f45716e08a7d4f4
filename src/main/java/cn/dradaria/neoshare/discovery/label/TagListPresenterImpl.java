/*
 * Loads pages of a label's posts with TagPostsRequest and keeps the view in step with photo
 * deletions announced by broadcast. loadPage allows one request at a time by cancelling the last
 * one. onReset registers a receiver for PHOTO_CHANGE and onUpdate unregisters it, so the two calls
 * must come in that order and in pairs.
 */
package cn.dradaria.neoshare.discovery.label;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.network.TagPostsRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public class TagListPresenterImpl implements TagListContract.TagListPresenter {
    private Context context;
    private TagListContract.TagListView view;
    private int labelId = -1;

    private TagPostsRequest request;
    /**
     * Created on first registration and reused afterwards, so repeated onReset and onUpdate cycles
     * register the same instance.
     */
    private BroadcastReceiver photoReceiver;

    public TagListPresenterImpl(Context context, TagListContract.TagListView view, int labelId) {
        this.context = context;
        this.view = view;
        view.setPresenter(this);
        this.labelId = labelId;
    }

    @Override
    public void loadPage(final int page) {
        if (request != null) {
            request.cancel();
        }

        // Uses the same page size of 18 as the grouped request, with the label id sent as text.
        request = new TagPostsRequest(String.valueOf(labelId), page, 18, new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                onPostsLoaded((List<PhotoItem>) data);
            }

            @Override
            public void onFail(NetworkException exception) {
                view.showError();
            }

            public void onPostsLoaded(List<PhotoItem> list) {
                // Here page 1 marks a refresh, and a null list is passed through to the view
                // unchanged.
                if (page == 1) {
                    view.showTags(list, true);
                } else {
                    view.showTags(list, false);
                }
            }

        });
        request.execute();
    }

    @Override
    public void onReset() {
        registerPhotoReceiver();
    }

    @Override
    public void onUpdate() {
        // The null check covers an onUpdate before any onReset; after the first onReset the
        // receiver stays non-null, and unregistering it while it is not registered throws
        // IllegalArgumentException, so two onUpdate calls must not come in a row.
        if (photoReceiver != null) {
            context.unregisterReceiver(photoReceiver);
        }
    }

    private void registerPhotoReceiver() {
        if (photoReceiver == null) {
            photoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter admits only PHOTO_CHANGE, so the action is non-null here; type
                    // values other than photo_delete are ignored.
                    if (intent.getAction().equals("PHOTO_CHANGE")) {
                        String type = intent.getStringExtra("type");
                        if ("photo_delete".equals(type)) {
                            String feedId = intent.getStringExtra("feed_id");
                            // feed_id is null if the sender left it out, and it is passed to
                            // removeFeed as it is.
                            view.removeFeed(feedId);
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");
        context.registerReceiver(photoReceiver, filter);
    }
}

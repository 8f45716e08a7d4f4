/*
 * Sends a pin or unpin request for a feed. When the server answers "0", it records the pinned
 * feeds locally and notifies the feed manager. The record uses three private preference keys: a
 * one-entry JSON map for the latest pinned feed, one for the feed pinned before it, and a counter.
 * The view receives every result code, or null when the request fails.
 */
package cn.dradaria.neoshare.feed.presenter;

import android.content.Context;

import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository;
import cn.dradaria.neoshare.utils.MentionJsonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeedToTopPresenter implements FeedToTopContract.FeedToTopPresenterApi {

    private String TAG = FeedToTopPresenter.class.getSimpleName();

    private FeedToTopContract.FeedToTopViewApi view;
    private CancelableRegistry subscriptions = null;
    private DataRepository repository;
    private Context context;

    public FeedToTopPresenter(FeedToTopContract.FeedToTopViewApi view, Context context) {
        this.view = view;
        this.context = context;
        this.view.setPresenter(this);
        repository = DataRepository.getInstance();
        subscriptions = new CancelableRegistry();
    }

    @Override
    public void toTop(final Feed feed, final int toTopType) {

        NeoLog.debug(TAG, "toTopType==" + toTopType);
        // fetchCount takes the feed id and the type and reports a result code string.
        CancelableRequest call = repository.fetchCount(feed.getId(), toTopType, new DataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                onToTopResult(data);
            }

            @Override
            public void onFailure(Exception error) {
                NeoLog.debug(TAG, error.getMessage());
                view.showToTopResult(null);
            }

            private void onToTopResult(String data) {
                NeoLog.debug(TAG, "loadFeedToTop successful//resultcode==" + data);
                view.showToTopResult(data);
                // Only "0" counts as success. Other codes skip the local record and the
                // notification, but the view has already shown them.
                if("0".equals(data)){
                    updateToTopRecord(toTopType, feed.getId());
                    FeedManager.INSTANCE.notifyFeedToTopUpdate(feed);
                }
            }
        });
        subscriptions.register(call);
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {
        subscriptions.cancelAll();
    }

    /**
     * size counts keys across both stored maps, so with the one-entry maps written here it is 0, 1
     * or 2. Each feed id variable ends as the last key iterated, which for a one-entry map is its
     * only key.
     */
    private void updateToTopRecord(int toTopType, String feedId) {
        int size = 0;

        String lastToTopJson = SecurePrefs.getPrivateString(XApplication.getContext(), "last_to_top_key", "");
        String earlestToToTopJon = SecurePrefs.getPrivateString(XApplication.getContext(), "earlest_to_top_key", "");
        int toTopNum = SecurePrefs.getPrivateInt(XApplication.getContext(), "to_top_num_key", 0);
        Map<String, Integer> lastTotTopMap = null;
        Map<String, Integer> earlestToTopMap = null;
        String lastToTopFeedId = null;
        String earlestToTopFeedId = null;
        Set<String> lastToTopKeys;

        if (!MentionJsonUtils.isEmpty(lastToTopJson)) {
            lastTotTopMap = MentionJsonUtils.parseJsonMap(lastToTopJson);
            lastToTopKeys = lastTotTopMap.keySet();

            for (String key : lastToTopKeys) {
                lastToTopFeedId = key;
                ++size;
            }
        }

        NeoLog.debug(TAG, "lastToTopFeedId == " + lastToTopFeedId);


        if (!MentionJsonUtils.isEmpty(earlestToToTopJon)) {
            earlestToTopMap = MentionJsonUtils.parseJsonMap(earlestToToTopJon);
            lastToTopKeys = earlestToTopMap.keySet();

            for (String key : lastToTopKeys) {
                earlestToTopFeedId = key;
                ++size;
            }
        }


        NeoLog.debug(TAG, "earlestToTopFeedId == " + earlestToTopFeedId);

        NeoLog.debug(TAG, "size == " + size);

        NeoLog.debug(TAG, "topNum== " + toTopNum);

        // Type 1 pins and any other type unpins. Pinning makes the feed the latest entry and moves
        // the previous latest into the earlier slot, overwriting it: pinning A then B gives {B:1}
        // and {A:2}. The counter rises by one and stops at 2.
        if (toTopType == 1) {
            Map<String, Integer> map = new HashMap<>();
            /**
             * 置顶时
             */
            map.put(feedId, 1);

            SecurePrefs.putPrivateString(XApplication.getContext(), "last_to_top_key",MentionJsonUtils.toJson(map));

            if (size > 0) {
                Map<String, Integer> map1 = new HashMap<>();
                map1.put(lastToTopFeedId, 2);
                SecurePrefs.putPrivateString(XApplication.getContext(), "earlest_to_top_key", MentionJsonUtils.toJson(map1));
            }

            if (toTopNum < 2) {
                SecurePrefs.putPrivateInt(XApplication.getContext(), "to_top_num_key", toTopNum + 1);
            }

        } else {
            /**
             * 取消置顶时
             */
            if (size == 1) {
                // With one stored entry, unpinning clears the latest slot without comparing feed
                // ids.
                SecurePrefs.putPrivateString(XApplication.getContext(), "last_to_top_key", null);
            } else if (size == 2) {
                // With two entries, unpinning the latest promotes the earlier feed to the latest
                // slot with value 1; unpinning the other feed drops only the earlier slot.
                if (feedId.equals(lastToTopFeedId)) {
                    Map<String, Integer> map = new HashMap<>();
                    map.put(earlestToTopFeedId, 1);
                    SecurePrefs.putPrivateString(XApplication.getContext(), "earlest_to_top_key", null);
                    SecurePrefs.putPrivateString(XApplication.getContext(), "last_to_top_key", MentionJsonUtils.toJson(map));
                } else {
                    SecurePrefs.putPrivateString(XApplication.getContext(), "earlest_to_top_key", null);
                }
            }
            // The counter drops by one on each successful unpin, whatever size was.
            int num = toTopNum - 1;
            SecurePrefs.putPrivateInt(XApplication.getContext(), "to_top_num_key", num);
        }

    }
}

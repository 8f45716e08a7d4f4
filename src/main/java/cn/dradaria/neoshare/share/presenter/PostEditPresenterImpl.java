/*
 * Drives the post-editing screen: each public method starts one piece of work (a background length
 * check, label loading from local caches or the network, a mention lookup, grant info or a one-key
 * grant request) and reports back through the view. Every view update is guarded by a null check
 * and canCommit, so results that arrive after onUpdate has dropped the view, or while the view
 * refuses updates, are discarded. refreshLabels feeds into loadHistoryTags, which merges and
 * filters the cached label lists. Only the grant-info request is registered for cancellation.
 */
package cn.dradaria.neoshare.share.presenter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DatabaseCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.feed.model.AuthorizePhotoInfo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.LabelListRequest;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.share.model.UserGrantSigningInfo;
import cn.dradaria.neoshare.utils.AtMentionParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PostEditPresenterImpl implements PostEditContract.PostEditPresenter {
    private static final String TAG = "PostEditPresenter";
    /**
     * Set in the constructor and cleared in onUpdate; callbacks read it when they fire, so a
     * result arriving after onUpdate finds null and updates nothing.
     */
    private PostEditContract.PostEditView view;
    private SocialRepository repository;
    /**
     * Holds the requests that onUpdate cancels; only loadGrantInfo registers one here.
     */
    private CancelableRegistry subscriptions;

    public PostEditPresenterImpl(PostEditContract.PostEditView view) {
        this.view = view;
        repository = new SocialRepository();
        subscriptions = new CancelableRegistry();
    }

    /**
     * Runs off the calling thread through TaskDispatcher and reports true when the emoji-encoded
     * text is at most maxLength characters. For example, with maxLength 140 an encoded string of
     * 141 characters gives false, and a task error also reports false.
     */
    @Override
    public void validateLength(final String content, final int maxLength) {
        DatabaseTask<Boolean> task = new DatabaseTask<Boolean>(new DatabaseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeed) {
                if (view != null && view.canCommit()) {
                    view.showLengthResult(succeed);
                }
            }

            @Override
            public void onError(AccessError accessError) {
                if (view != null && view.canCommit()) {
                    view.showLengthResult(false);
                }
            }
        }) {
            @Override
            protected void doInBackground() {
                // The limit is checked against the encoded form, not the raw content.
                String converted = EmojiUtils.encodeEmoji(content);
                postResult(converted.length() <= maxLength);
            }
        };
        TaskDispatcher.getInstance().submit(task);
    }

    /**
     * Builds the label tabs in a fixed order: the last-used list, then the history list, then
     * every cached "new" list. A source that returns null is left out, so the view can receive an
     * empty list. Both histories are reversed first, which puts their last stored entries at the
     * front.
     */
    @Override
    public void loadHistoryTags() {
        NeoLog.d(TAG, "loadHistoryTags");
        NeoLabelList usedLabelInfoList = null;
        ArrayList<NeoLabel> labelList = CommonUtils.getLabelHistory("lastused_label");
        if (labelList != null) {
            Collections.reverse(labelList);
            usedLabelInfoList = new NeoLabelList();
            usedLabelInfoList.labels = labelList;
        }
        ArrayList<NeoLabel> labelHistory = CommonUtils.getLabelHistory("history");
        NeoLabelList historyTabList = null;
        if (labelHistory != null) {
            Collections.reverse(labelHistory);
            historyTabList = new NeoLabelList();
            historyTabList.labels = labelHistory;
        }
        List<NeoLabelList> listList = new ArrayList<>();
        if (usedLabelInfoList != null) {
            listList.add(usedLabelInfoList);
        }
        if (historyTabList != null) {
            listList.add(historyTabList);
        }
        ArrayList<NeoLabelList> list = CommonUtils.getLabelListCache("new");
        if (list != null) {
            listList.addAll(list);
        }
        // Filtering runs after the merge, so all three sources lose their expired labels by the
        // same rule before display.
        filterExpiredLabels(listList);
        if (view != null && view.canCommit()) {
            view.showLabels(listList);
        }
    }

    /**
     * Removal goes through the iterator, which allows deleting while walking the list; a list
     * whose labels field is null is skipped.
     */
    private void filterExpiredLabels(List<NeoLabelList> listList) {
        for (NeoLabelList labelList : listList) {
            if (labelList.labels != null) {
                Iterator<NeoLabel> iterator = labelList.labels.iterator();
                while (iterator.hasNext()) {
                    NeoLabel label = iterator.next();
                    if (!isLabelValid(label)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * An expiration of 0 means the label never expires; otherwise it is kept only while its time
     * is strictly later than now. With now at 5000 ms, an expiration of 6000 is kept and one of
     * 5000 is dropped.
     */
    private boolean isLabelValid(NeoLabel label) {
        long expiredTime = label.getExpirationTime();
        return expiredTime == 0 || (expiredTime - System.currentTimeMillis()) > 0;
    }


    /**
     * Fetches fresh label lists from the network; a non-null result replaces the "new" cache and
     * loadHistoryTags then rebuilds and shows the merged tabs. A null result or a failure changes
     * nothing and shows nothing.
     */
    @Override
    public void refreshLabels() {
        LabelListRequest listRequest = new LabelListRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result object is cast unchecked to a list of label lists.
                onLabelsLoaded((List<NeoLabelList>)result);
            }

            public void onLabelsLoaded(List<NeoLabelList> list) {
                if (list != null) {
                    CommonUtils.saveLabelListCache(list, "new");
                    loadHistoryTags();
                }
            }

            @Override
            public void onFail(NetworkException error) {

            }
        });
        listRequest.execute();
    }

    /**
     * Joins the mentions found in the content into one comma-separated string and sends it in a
     * single request; mentions a, b and c give "a,b,c". Content with no mentions, or a null list,
     * sends nothing.
     */
    @Override
    public void checkBlacklist(String content) {
        ArrayList<String> alluserlist = AtMentionParser.extractMentions(content);
        if (alluserlist != null && alluserlist.size() != 0) {
            String userlist = "";
            for (int i = 0; i < alluserlist.size(); i++) {
                userlist += alluserlist.get(i);
                if (i < alluserlist.size() - 1) {
                    userlist += ",";
                }
            }
            UserFollowManager manager = new UserFollowManager(null, XApplication.getContext());
            manager.updateNickName(userlist, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    showBlacklistResult((String) result);
                }

                // Result "1" and "2" each show a different blacklist toast, and any other result
                // is ignored. These toasts do not check the view, so they can still appear after
                // onUpdate.
                public void showBlacklistResult(String result) {
                    if ("1".equals(result)) {
                        ToastUtil.showToast(R.string.user_in_me_blacklist_at);
                    } else if ("2".equals(result)) {
                        ToastUtil.showToast(R.string.me_in_user_blacklist_at);
                    }
                }

                @Override
                public void onFail(NetworkException error) {

                }
            });
        }
    }

    /**
     * Requests grant-signing info with the stored app token id and uid; a null info and a failure
     * both end in showGrantFailed.
     */
    @Override
    public void loadGrantInfo() {
        CancelableRequest request = repository.fetchGrantSigningInfo(
                AccountPrefs.getAppTokenId(XApplication.getContext()),
                AccountPrefs.getAppUid(XApplication.getContext()),
                new DataCallback<UserGrantSigningInfo>() {
                    @Override
                    public void onSuccess(UserGrantSigningInfo info) {
                        onGrantInfoLoaded(info);
                    }

                    public void onGrantInfoLoaded(UserGrantSigningInfo info) {
                        if (view != null && view.canCommit()) {
                            if (info != null) {
                                view.showGrantInfo(info);
                            } else {
                                view.showGrantFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (view != null && view.canCommit()) {
                            view.showGrantFailed();
                        }
                    }
                }
        );
        // Registering lets onUpdate cancel this request.
        subscriptions.register(request);
    }

    /**
     * Requests the authorize photo for the stored uid, with null and 1 as the other arguments, and
     * only logs the outcome; the view is never told.
     */
    @Override
    public void requestOneKeyGrant() {
        DataRepository.getInstance().fetchAuthorizePhoto(
                AccountPrefs.getAppUid(XApplication.getContext()), null,
                1, new DataCallback<ApiResponse<AuthorizePhotoInfo>>() {
                    @Override
                    public void onSuccess(ApiResponse<AuthorizePhotoInfo> authorizePhotoInfoApiResponse) {
                        onOneKeyGrantResult(authorizePhotoInfoApiResponse);
                    }

                    public void onOneKeyGrantResult(ApiResponse<AuthorizePhotoInfo> authorizePhotoInfoApiResponse) {
                        NeoLog.d(TAG, "One ley grant:" + authorizePhotoInfoApiResponse);
                        if(authorizePhotoInfoApiResponse != null){
                            // Code 1 is logged as success; otherwise a message equal to "900005"
                            // gets its own log line, and any other response logs nothing more.
                            if (authorizePhotoInfoApiResponse.getCode() == 1) {
                                NeoLog.d(TAG, "One ley grant: success");
                            } else if ("900005".equals(authorizePhotoInfoApiResponse.getMessage())) {
                                NeoLog.d(TAG, "One ley grant: no sign");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        NeoLog.d(TAG, "One ley grant: failed");
                    }
                });
    }

    @Override
    public void onReset() {

    }

    /**
     * Cancels the registered requests and drops the view. Requests not registered are not
     * cancelled, but their guarded view updates become no-ops.
     */
    @Override
    public void onUpdate() {
        subscriptions.cancelAll();
        view = null;
    }
}

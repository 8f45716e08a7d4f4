/*
 * Drives label picking for one feed. It keeps the selected labels, a merged history, the
 * recommended labels and the search results in memory, persists history through CommonUtils caches
 * and, on save, attaches the selection to the feed through ShareManager. containsLabel treats two
 * labels as the same when either id or name matches, and that rule guards the history, selection
 * and recommendation checks. Remote calls go through LabelRepository and report back on the view.
 * History should be loaded before label lists arrive, since filterLabelLists drops only labels
 * already in historyLabels at that moment.
 */
package cn.dradaria.neoshare.share.presenter;

import android.content.Intent;
import android.text.TextUtils;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.LabelRepository;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LabelPresenter implements LabelContract.LabelContractPresenter {
    private static final String TAG = LabelPresenter.class.getSimpleName();

    private LabelContract.LabelContractView view;

    private LabelRepository labelRepository;

    /**
     * Holds only the label-group request from loadLabelLists; search requests are cancelled
     * through labelRepository.cancelRequest, and custom-label lookups are not registered.
     */
    private CancelableRegistry requests;

    /**
     * Seeded from the feed's sender info in the constructor and handed back only by
     * saveSelectedLabels; addToHistory and the custom-label callback show a toast instead of
     * adding once it holds 5 labels.
     */
    private List<NeoLabel> selectedLabels = new ArrayList<NeoLabel>();

    private List<NeoLabel> historyLabels = new ArrayList<NeoLabel>();

    private List<NeoLabel> recommendLabels = new ArrayList<NeoLabel>();

    private List<NeoLabel> searchLabels = new ArrayList<NeoLabel>();

    private String feedId;

    private FeedSenderInfo feedInfo;

    /**
     * Previous search string; a repeated equal string keeps the current results and asks for the
     * next page.
     */
    private String lastSearch;

    public LabelPresenter(LabelContract.LabelContractView view, Intent intent) {
        this.view = view;
        this.requests = new CancelableRegistry();
        this.labelRepository = new LabelRepository();
        // The "feed_id" extra keys both the sender-info lookup here and the attach in
        // saveSelectedLabels.
        this.feedId = intent.getStringExtra("feed_id");
        this.feedInfo = ShareManager.getInstance().getSenderInfo(feedId);

        if (feedInfo != null) {
            List<NeoLabel> labels = feedInfo.getLabels();
            if (labels != null) {
                selectedLabels.addAll(labels);
            }
        }
    }

    @Override
    public ArrayList<NeoLabelList> getNewLabelLists() {
        return CommonUtils.getLabelListCache("new");
    }

    @Override
    public List<NeoLabel> loadHistoryLabels() {
        // Both caches are reversed before merging, and "lastused_label" entries go in before
        // "history" ones, skipping any label that matches by id or name. For example, cached used
        // [A, B] and history [C, A] become [B, A] and [A, C], which merge into [B, A, C]. Repeated
        // calls add nothing already present.
        ArrayList<NeoLabel> used = CommonUtils.getLabelHistory("lastused_label");
        ArrayList<NeoLabel> history = CommonUtils.getLabelHistory("history");
        /* reverse the cached order */
        if (used != null) {
            Collections.reverse(used);
        }
        if (history != null) {
            Collections.reverse(history);
        }
        // merge labels
        mergeLabels(used, historyLabels);
        mergeLabels(history, historyLabels);

        NeoLog.debug(TAG, "mLabelHistory size=" + historyLabels.size());

        return historyLabels;
    }

    @Override
    public List<NeoLabel> getHistoryLabels() {
        return historyLabels;
    }

    /**
     * Removes every entry with the label's id from the in-memory history, from both caches (each
     * rewritten with what remains) and from the selection; entries that share only the name stay.
     */
    @Override
    public void removeLabel(NeoLabel label) {
        // remove item
        removeLabelById(label.getId(), historyLabels);
        // update cache history
        ArrayList<NeoLabel> used = CommonUtils.getLabelHistory("lastused_label");
        ArrayList<NeoLabel> history = CommonUtils.getLabelHistory("history");
        if (used != null) {
            CommonUtils.saveLabelHistory(removeLabelById(label.getId(), used), "lastused_label");
        }

        if (history != null) {
            CommonUtils.saveLabelHistory(removeLabelById(label.getId(), history), "history");
        }
        removeLabelById(label.getId(), selectedLabels);
    }

    /**
     * Appends the source labels missing from the target in source order; a null source adds
     * nothing.
     */
    private void mergeLabels(List<NeoLabel> source, List<NeoLabel> into) {
        if (source != null) {
            for (NeoLabel item : source) {
                if (!containsLabel(item, into)) {
                    into.add(item);
                }
            }
        }
    }

    @Override
    public List<NeoLabel> extractRecommendLabels(List<NeoLabelList> labelLists) {
        // Rebuilt on each call. When several lists share a type the last one wins, and the order
        // is hot topic, hot tag, user defined, then activity; other types are ignored. selectLabel
        // and highlightRecommend read the result, so it must be extracted before they run.
        recommendLabels.clear();
        NeoLabelList activity = null;
        NeoLabelList userDefined = null;
        NeoLabelList hotTag = null;
        NeoLabelList hotTopic = null;
        for (NeoLabelList item : labelLists) {
            if ("hot_tag".equals(item.type)) {
                hotTag = item;
            } else if ("hot_topic".equals(item.type)) {
                hotTopic = item;
            } else if ("activity".equals(item.type)) {
                activity = item;
            } else if ("user_defined_tag".equals(item.type)) {
                userDefined = item;
            }
        }
        if (hotTopic != null && hotTopic.labels != null) {
            recommendLabels.addAll(hotTopic.labels);
        }

        if (hotTag != null && hotTag.labels != null) {
            recommendLabels.addAll(hotTag.labels);
        }
        if (userDefined != null && userDefined.labels != null) {
            recommendLabels.addAll(userDefined.labels);
        }
        if (activity != null && activity.labels != null) {
            recommendLabels.addAll(activity.labels);
        }
        return recommendLabels;
    }

    @Override
    public List<NeoLabel> getSearchLabels() {
        return searchLabels;
    }

    @Override
    public void addSearchLabel(String searchStr) {
        // Only the first entry is checked, so the placeholder with id -1 is appended unless the
        // head of the list already has this exact name.
        if ((searchLabels.size() == 0) ||
                (!searchLabels.get(0).getName().equals(searchStr))) {
            searchLabels.add(new NeoLabel(-1, searchStr));
        }
    }

    @Override
    public void search(final String searchStr) {
        // An empty or new string starts over by clearing the results and cancelling the running
        // repository request; the same string as last time keeps the results, and the fetch
        // continues from them.
        if ((TextUtils.isEmpty(searchStr)) ||
                (!searchStr.equals(lastSearch))) {
            searchLabels.clear();
            labelRepository.cancelRequest();
        }
        lastSearch = searchStr;
        if (!TextUtils.isEmpty(searchStr)) {
            // The page position is derived from how many search labels are already held.
            int lastId = CommonUtils.calcPageCount(searchLabels.size(), 16);
            labelRepository.fetchLabelsPage(searchStr, lastId, 15, new DataCallback() {
                @Override
                public void onSuccess(Object o) {
                    handleResponse((ApiResponse) o);
                }

                public void handleResponse(ApiResponse<List<NeoLabel>> response) {
                    // Any code other than 1 counts as failure and shows the existing search labels
                    // with no key.
                    if (response == null || response.getCode() != 1) {
                        view.showSearchResult(null, searchLabels);
                    } else {
                        List<NeoLabel> labels = response.getData();
                        // processSearchResult removes the exact match from labels first, so
                        // showSearchLabels receives only the rest of the server page.
                        processSearchResult(searchStr, labels);
                        view.showSearchLabels(labels);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    view.showSearchResult(null, searchLabels);
                }
            });
        }

    }

    @Override
    public void loadLabelLists() {
        CancelableRequest request = labelRepository.fetchLabelGroups(new DataCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResponse((ApiResponse) o);
            }

            public void handleResponse(ApiResponse<List<NeoLabelList>> response) {
                if (response == null || response.getCode() != 1) {
                    view.showLabelLists(null);
                } else {
                    view.showLabelLists(filterLabelLists(response.getData()));
                }
            }

            @Override
            public void onFailure(Exception e) {
                view.showLabelLists(null);
            }
        });

        // Registering lets onUpdate cancel this load.
        requests.register(request);
    }

    @Override
    public List<NeoLabelList> filterLabelLists(List<NeoLabelList> labelLists) {
        if (labelLists != null) {
            for (NeoLabelList item : labelLists) {
                if (item.labels != null) {
                    Iterator<NeoLabel> iterator = item.labels.iterator();
                    while (iterator.hasNext()) {
                        NeoLabel label = iterator.next();
                        if (!isNotExpired(label) || containsLabel(label, historyLabels)) {
                            NeoLog.info(TAG, "getTagsFromNet remove");
                            iterator.remove();
                        }
                    }
                }
            }
        }
        return labelLists;
    }

    @Override
    public void updateSelection(boolean isChecked, NeoLabel selectedLabel) {
        NeoLog.info(TAG, "updateSelectedLabels isChecked:" + isChecked);

        // Unchecking removes by id only; checking adds unless a label with the same id or name is
        // already selected.
        if (!isChecked) {
            removeLabelById(selectedLabel.getId(), selectedLabels);
        } else {
            addSelectedLabel(selectedLabel);
        }
    }

    private void processSearchResult(String searchStr, List<NeoLabel> labels) {
        NeoLog.debug(TAG, "processSearchResult searchStr:" + searchStr +
                ";mSearchLabels:" + searchLabels.size() + ";labels:" + labels.size());

        // Both lookups run every time, so an exact match is removed from the server page and from
        // earlier results alike, leaving one copy at index 0. The server copy wins, then the
        // earlier one, else a -1 placeholder with the search text. For example, a fresh search for
        // "cat" with server page [dog, cat] gives [cat, dog].
        NeoLabel tmp1 = findAndRemoveLabel(searchStr, labels);
        NeoLabel tmp2 = findAndRemoveLabel(searchStr, searchLabels);
        if (tmp1 != null) {
            searchLabels.add(0, tmp1);
            NeoLog.debug(TAG, "processSearchResult 1");
        } else if (tmp2 != null) {
            searchLabels.add(0, tmp2);
            NeoLog.debug(TAG, "processSearchResult 2");
        } else {
            NeoLog.debug(TAG, "processSearchResult 2");
            searchLabels.add(0, new NeoLabel(-1, searchStr));
        }
        searchLabels.addAll(labels);
    }

    /**
     * Name comparison is exact and case-sensitive, and only the first match is removed.
     */
    private NeoLabel findAndRemoveLabel(String searchStr, List<NeoLabel> labels) {
        NeoLabel retVal = null;
        Iterator<NeoLabel> iterator = labels.iterator();
        NeoLabel item;
        NeoLog.info(TAG, "sortSearchLabelResults size=" + labels.size());
        while (iterator.hasNext()) {
            item = iterator.next();
            NeoLog.info(TAG, "sortSearchLabelResults,searchStr=" + searchStr + ";name=" + item.getName());
            if (item.getName().equals(searchStr)) {
                NeoLog.info(TAG, "mathced");
                retVal = item;
                iterator.remove();
                break;
            }
        }
        return retVal;
    }

    /**
     * Removes every entry with this id, then returns a new ArrayList of what remains, which is
     * what the cache saves receive.
     */
    private ArrayList<NeoLabel> removeLabelById(int labelId, List<NeoLabel> labels) {
        Iterator<NeoLabel> iterator = labels.iterator();
        NeoLabel lbl;
        while (iterator.hasNext()) {
            lbl = iterator.next();
            if (lbl.getId() == labelId) {
                iterator.remove();
                NeoLog.info(TAG, "remove:" + lbl);
            }
        }
        return new ArrayList<>(labels);
    }

    @Override
    public List<NeoLabel> getSelectedLabels() {
        return selectedLabels;
    }

    @Override
    public void saveSelectedLabels() {
        ShareManager.getInstance().attachLabels(selectedLabels, feedId);
    }

    /**
     * The duplicate check is by id or name; this method applies no size cap.
     */
    private void addSelectedLabel(NeoLabel label) {
        if (!containsLabel(label, selectedLabels)) {
            NeoLog.info(TAG, "add:" + label);

            selectedLabels.add(label);
        }
    }

    @Override
    public void selectLabel(NeoLabel label, boolean isSelected) {
        // The first case wins even for id -1: a recommended label not yet selected is only
        // highlighted. A label with id -1 is otherwise resolved on the server as a custom label,
        // and any other label goes to history and, if there is room, the selection.
        if (containsLabel(label, recommendLabels) && (!isSelected)) {
            // that recommend label is not selected
            NeoLog.info(TAG, "add tag recommend 2.1:" + label.toString());
            highlightRecommend(label);
        } else if (label.getId() == -1) {
            NeoLog.info(TAG, "add tag custom 1.1:" + label.toString());
            createCustomLabel(label.getName());
        } else {
            NeoLog.info(TAG, "add tag custom 1.2:" + label.toString());
            addToHistory(label);
        }
    }

    private void addToHistory(NeoLabel label) {
        if (!containsLabel(label, historyLabels)) {
            // New labels go to the front of both the in-memory history and the "history" cache,
            // each only if no id or name match is already there.
            historyLabels.add(0, label);
        }
        ArrayList<NeoLabel> history = CommonUtils.getLabelHistory("history");
        if (history == null) {
            history = new ArrayList<>();
        }
        if (!containsLabel(label, history)) {
            history.add(0, label);
        }
        CommonUtils.saveLabelHistory(history, "history");

        // At 5 selected labels a toast is shown and the label stays in history only.
        if (selectedLabels.size() == 5) {
            ToastUtil.showToast(R.string.label_max_num);
        } else {
            addSelectedLabel(label);
        }
        view.showHistory(historyLabels);
    }

    private void highlightRecommend(NeoLabel neoLabel) {
        int position = -1;
        if (recommendLabels != null) {
            for (int index = 0; index < recommendLabels.size(); index++) {
                NeoLabel recLabel = recommendLabels.get(index);
                // Matches by id or name; position stays -1 when nothing matches and is still
                // passed to the view.
                if (recLabel.getId() == neoLabel.getId() || recLabel.getName().equals(neoLabel.getName())) {
                    position = index;
                    break;
                }
            }
        }

        view.highlightRecommendAt(position);
    }

    private void createCustomLabel(String labelName) {
        // Empty or whitespace-only names return with no feedback; names containing emoji get a
        // toast and no request.
        if (!TextUtils.isEmpty(labelName) && !TextUtils.isEmpty(labelName.trim())) {
            if (EmojiUtils.containsEmoji(labelName)) {
                ToastUtil.showToast(R.string.unsupport_label);
            } else {
                NeoLog.debug(TAG, "addCustomLabel labelName:" + labelName);
                labelRepository.fetchLabel(labelName, new DataCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((ApiResponse) o);
                    }

                    public void handleResponse(ApiResponse<NeoLabel> response) {
                        if (response != null) {
                            // Code 1 means the server returned the label, which is selected if
                            // under the cap of 5. A copy holding only its id and name goes to the
                            // front of history, and then the whole in-memory history, including
                            // entries merged from "lastused_label", is saved under "history".
                            if (response.getCode() == 1) {
                                NeoLabel label = response.getData();
                                NeoLog.debug(TAG, "addCustomLabel onComplete:" + label);
                                if (selectedLabels.size() == 5) {
                                    ToastUtil.showToast(R.string.label_max_num);
                                } else {
                                    addSelectedLabel(label);
                                }
                                if (!containsLabel(label, historyLabels)) {
                                    NeoLabel l = new NeoLabel(label.getId(), label.getName());
                                    historyLabels.add(0, l);
                                    NeoLog.info(TAG, "addCustomLabel onComplete add");
                                    CommonUtils.saveLabelHistory(historyLabels, "history");
                                }
                                view.showLabelsWithMessage(historyLabels, null);
                            } else {
                                // A non-1 code passes the server message; a null response or an
                                // exception passes no message.
                                view.showLabelsWithMessage(null, response.getMessage());
                            }
                        } else {
                            view.showLabelsWithMessage(null, null);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showLabelsWithMessage(null, null);
                    }
                });
            }
        }
    }

    private boolean isNotExpired(NeoLabel label) {
        long expireTime = label.getExpirationTime();
        // Zero means no expiry; otherwise the expiry time in milliseconds must still be ahead of
        // the clock, so an expiry 1000 ms from now keeps the label.
        return expireTime == 0L || expireTime - System.currentTimeMillis() > 0L;
    }

    /**
     * A null list contains nothing; otherwise any entry with an equal id or an equal name counts
     * as a match.
     */
    private boolean containsLabel(NeoLabel neoLabel, List<NeoLabel> labels) {
        if (labels != null) {
            for (NeoLabel item : labels) {
                if (item.getId() == neoLabel.getId() || item.getName().equals(neoLabel.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSelected(NeoLabel label) {
        return containsLabel(label, selectedLabels);
    }

    @Override
    public void onReset() {
        /* left empty */
    }

    @Override
    public void onUpdate() {
        // Cancels only registered requests, which in this class means the label-group load.
        requests.cancelAll();
    }
}

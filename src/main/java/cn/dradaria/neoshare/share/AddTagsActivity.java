/*
 * Lets the user choose up to five labels for a feed draft and writes the choice back to that draft
 * when the next action fires. Labels come from three sources. Server label groups are read from
 * the "new" cache or fetched. A stored history is merged from the "lastused_label" and "history"
 * caches. A paged keyword search can also create a new label on the server. Service callbacks
 * forward each outcome as a numbered message to messageHandler, which updates the views.
 * selectedLabels is the shared state that chips, search rows and the add-label result all check
 * and change.
 */
package cn.dradaria.neoshare.share;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.discovery.model.LabelGroup;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.AddLabelResponse;
import cn.dradaria.neoshare.service.response.SearchLabelResponse;
import cn.dradaria.neoshare.service.response.ShareLabelsResponse;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.utils.ViewUtils;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LabelView;
import cn.dradaria.neoshare.view.LinewrapLayout;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the list's refresh listener itself, so paging gestures on the search list call
 * onRefresh and onLoadMore below.
 */
public class AddTagsActivity extends AbstractActivity implements PullToRefreshListView.RefreshListener {

    private static final String TAG = "AddTagsActivity";

    /**
     * Holds one chip per server label, added in the same order as recommendLabels, so a
     * recommended label's index in that list is also its child index here.
     */
    private LinewrapLayout tagParent;
    /**
     * Shows the loading or error state of the server label groups; tapping it while it shows the
     * load-error text retries the fetch.
     */
    private TextView toastView;
    /**
     * Shown only while the history list is empty.
     */
    View emptyHint;
    /**
     * Shown alternately with labelListView: the chips show while the search box is blank or after
     * a search row is tapped, the search list while a key is typed.
     */
    View tagsContainer;
    private View recommendContainer;
    /**
     * Key of the draft in FeedDraftStore, read in onCreate and again in onNextClick.
     */
    private String feedId;
    private FeedSenderInfo feedInfo;

    /**
     * Pulling at its end triggers onLoadMore; setNoMoreData is called once a page comes back short
     * or empty.
     */
    PullToRefreshListView labelListView;
    BaseAdapter adapter;
    /**
     * Rows shown by SearchLabelAdapter; row 0 normally holds the typed key, either as the matching
     * server label or as a new-label row whose id is -1.
     */
    List<ContestDetail> searchResults = new ArrayList<ContestDetail>();
    /*
     * all neolabels has ever been added to recommend list
     */
    private List<ContestDetail> recommendLabels = new ArrayList<ContestDetail>();

    /**
     * Labels chosen for the feed, seeded from the draft and written back by onNextClick. Callers
     * keep it at five entries or fewer; addSelectedLabel itself only skips duplicates.
     */
    List<ContestDetail> selectedLabels = new ArrayList<ContestDetail>();

    /*
     * labels added or used by user
     */
    List<ContestDetail> historyLabels = new ArrayList<ContestDetail>();
    /**
     * Holds one closeable chip per historyLabels entry, in the same order, so an index in one is
     * an index in the other.
     */
    LinewrapLayout customTagParent;
    /**
     * Current search text, or null while the box is blank; it is also appended to the search
     * request code.
     */
    String searchKey;
    /**
     * False means the next search page replaces the rows (page 1); true, set by onLoadMore, means
     * it is appended to them.
     */
    boolean searching = false;

    /**
     * Built with the default constructor during activity construction, so it handles messages on
     * the activity's looper. what 0 is the delayed search trigger, 1 and 2 are search success and
     * failure, 3 and 4 are add-label success and failure, 32 and 33 are failure and success of the
     * label group fetch.
     */
    Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    requestSearchLabels();
                    break;
                case 1:// search label success
                {
                    AppLog.debug(TAG, "MSG_SEARCH_LABEL_SUCCESS");
                    ArrayList<ContestDetail> showLabels = (ArrayList<ContestDetail>) msg.obj;
                    AppLog.debug(TAG, "showLabels size=" + showLabels.size());
                    // A load-more page is appended; a page of fewer than 15 rows ends paging, and
                    // an empty page ends it without touching the rows.
                    if (searching) {
                        if (showLabels.size() == 0) {
                            labelListView.setNoMoreData();
                        } else if (showLabels.size() < 15) {
                            showSearchResults(showLabels);
                            labelListView.setNoMoreData();
                        } else {
                            showSearchResults(showLabels);
                        }
                    } else {
                        // A first page replaces everything, including the placeholder row set
                        // while typing; showSearchResults then puts the key row back in front, so
                        // an empty first page shows a single new-label row.
                        searchResults.clear();
                        if (showLabels.size() == 0) {
                            labelListView.setNoMoreData();
                        } else if (showLabels.size() < 15) {
                            labelListView.setNoMoreData();
                        }
                        showSearchResults(showLabels);
                    }
                }
                break;
                case 2:// search label error
                    AppLog.debug(TAG, "MSG_SEARCH_LABEL_ERROR");
                    String errorMsg = (String) msg.obj;
                    // onError sends this message with no object, so null means the request itself
                    // failed; a non-null text is the server's error message.
                    if (errorMsg == null) {
                        ToastUtil.showToast(R.string.network_error);
                        // With nothing listed the search list gives way to the tag chips again;
                        // otherwise only the pending load-more is finished.
                        if (searchResults != null) {
                            if (searchResults.size() == 0) {
                                tagsContainer.setVisibility(View.VISIBLE);
                                labelListView.setVisibility(View.GONE);
                            } else {
                                labelListView.finishLoadMore();
                            }
                        }
                    } else {
                        ToastUtil.showToast(errorMsg);
                    }
                    break;
                case 3:// add label
                    AppLog.debug(TAG, "MSG_ADD_LABEL_SUCCESS");
                    ContestDetail neoLabel = (ContestDetail) msg.obj;
                    // The created label is selected unless five are already chosen, and it is put
                    // at the front of history and persisted unless history already has it by id or
                    // name.
                    if (selectedLabels.size() == 5) {
                        ToastUtil.showToast(R.string.label_max_num);
                    } else {
                        addSelectedLabel(neoLabel);
                    }
                    if (!containsLabel(neoLabel, historyLabels)) {
                        historyLabels.add(0, new ContestDetail(neoLabel.getId(), neoLabel.getName()));

                        AppLog.info("--add", neoLabel.toString());
                        CommonUtils.saveLabels(historyLabels, "history");
                    }
                    // Rebuilds the history chips so the new entry gets a chip, checked when it was
                    // selected above.
                    loadLabelHistory();
                    break;
                case 4:// add label error
                {
                    String error = (String) msg.obj;
                    // Server code 7002 gets its own hint; any other code, or the null sent by
                    // onError, shows the generic network error.
                    if (error != null && error.equals("7002")) {
                        ToastUtil.showToast(R.string.add_unjoined_label_hint);
                    } else {
                        ToastUtil.showToast(R.string.network_error);
                    }
                }
                break;
                case 32: {
                    // Switching the status text to the error string also arms its click listener
                    // to retry the fetch.
                    if (toastView.getVisibility() == View.VISIBLE) {
                        toastView.setText(getString(R.string.loading_tags_error));
                    }
                    String error = (String) msg.obj;
                    // 1001 is handled as an expired login; any other text, including the display
                    // string onError sends, is shown as a toast.
                    if ("1001".equals(error)) {
                        CommonUtils.handleLoginExpired(XApplication.getContext(), "getShareLabels");
                    } else {
                        ToastUtil.showToast(XApplication.getContext().getString(R.string.get_tags_error_2));
                    }
                }
                break;
                case 33: {
                    if (toastView.getVisibility() == View.VISIBLE) {
                        toastView.setVisibility(View.GONE);
                        tagParent.setVisibility(View.VISIBLE);
                    }
                    ArrayList<LabelGroup> list = (ArrayList<LabelGroup>) msg.obj;

                    AppLog.info(TAG, "label list count=" + list.size());
                    // Removes expired labels and labels already in history from each group in
                    // place, so a label in history at this moment is not also shown as a server
                    // chip.
                    for (LabelGroup listGroup : list) {
                        if (listGroup.labels != null) {
                            Iterator<ContestDetail> iterator = listGroup.labels.iterator();
                            while (iterator.hasNext()) {
                                ContestDetail label = iterator.next();
                                if (!(isNotExpired(label) && !containsLabel(label, historyLabels))) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    // This counts groups, not labels, so groups emptied by the filter above still
                    // reach showLabelGroups.
                    if (list.size() == 0) {
                        String error = getString(R.string.no_tags_on_server);
                        ToastUtil.showToast(error);
                        toastView.setVisibility(View.VISIBLE);
                        tagParent.setVisibility(View.GONE);
                        toastView.setText(error);
                        return;
                    }
                    showLabelGroups(list);
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Parses each response and routes it by request code: "getShareLabels" for the group fetch,
     * "request_search_label" plus the key for searches, "request_add_label" for label creation.
     */
    ServiceCallback requestCallback = new ServiceCallback() {

        @Override
        public void onSuccess(String data, String requestCode) {
            AppLog.verbose(TAG, "onComplete: data = " + requestCode + "  " + data);
            // An empty body is ignored for every request code, before the list's refresh state is
            // reset below.
            if (TextUtils.isEmpty(data)) {
                return;
            }
            if (requestCode.equals("getShareLabels")) {
                ShareLabelsResponse response = new ShareLabelsResponse();
                response.parse(data);
                // Code 1 is success: the groups are cached under "new", which onCreate reads on
                // the next opening instead of fetching, then shown through message 33.
                if (response.getCode() == 1) {
                    ArrayList<LabelGroup> list = response.getLabels();
                    CommonUtils.cacheLabels(list, "new");
                    Message msg = messageHandler.obtainMessage(33, list);
                    messageHandler.sendMessage(msg);
                } else {
                    Message msg = messageHandler.obtainMessage(32, response.getMessage());
                    messageHandler.sendMessage(msg);
                }
                return;
            }
            // Every non-group response ends the list's refresh state first, whether or not its
            // code matches below.
            labelListView.onRefreshComplete();
            if (messageHandler != null) {
                Message msg = messageHandler.obtainMessage();
                AppLog.debug(TAG, "search label data " + data);
                // The code is compared with the current key, so a response for a key typed earlier
                // matches nothing and is dropped without a message.
                if (requestCode.equals("request_search_label" + searchKey)) {
                    JsonBaseParser response = new SearchLabelResponse();
                    response.onRawResponse(data);
                    if (1 == response.getErrorCode()) {
                        msg.what = 1;
                        msg.obj = response.getParsedResult();
                    } else {
                        msg.what = 2;
                        msg.obj = response.getErrorMessage();
                    }
                    msg.sendToTarget();
                }

                if (requestCode.equals("request_add_label")) {
                    JsonBaseParser response = new AddLabelResponse();
                    response.onRawResponse(data);
                    if (1 == response.getErrorCode()) {
                        msg.what = 3;
                        msg.obj = response.getParsedResult();
                    } else {
                        msg.what = 4;
                        msg.obj = response.getErrorMessage();
                        AppLog.info(TAG, "add label failed:" + response.getErrorMessage());
                    }
                    msg.sendToTarget();
                }
            }
        }

        @Override
        public void onError(ServiceError error, String requestCode) {
            AppLog.verbose(TAG, "onError: requestCode = " + requestCode + " " + error.getMessage());
            // A failed group fetch reuses message 32 with a ready-made display string.
            if (requestCode.equals("getShareLabels")) {
        		String msg = XApplication.getContext().getString(R.string.get_tags_error_2);
        		messageHandler.sendMessage(messageHandler.obtainMessage(32,msg));
            } else {
                labelListView.onRefreshComplete();
                if (messageHandler != null) {
                    // Same key check as in onSuccess, so a failed search for an older key is
                    // ignored; these messages carry no object, which the handler reads as a
                    // network failure.
                    if (requestCode.equals("request_search_label" + searchKey)) {
                        messageHandler.obtainMessage(2).sendToTarget();
                    }
                    if (requestCode.equals("request_add_label")) {
                        messageHandler.obtainMessage(4).sendToTarget();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_tags_layout);

        Intent intent = getIntent();
        // When no draft is stored under this id, nothing is preselected.
        feedId = intent.getStringExtra("feed_id");
        FeedDraftStore feedDraftStore = FeedDraftStore.getInstance();
        feedInfo = feedDraftStore.getDraft(feedId);

        showBackView();

        emptyHint = findViewById(R.id.add_custom_label_hint);
        tagsContainer = findViewById(R.id.tags_container);
        recommendContainer = findViewById(R.id.recommend_tag_container);

        // The adapter reads this activity's searchResults and searchKey directly.
        adapter = new SearchLabelAdapter(XApplication.getContext());
        labelListView = (PullToRefreshListView) findViewById(R.id.label_list);
        labelListView.setAdapter(adapter);
        // Only pulling at the end is allowed; that fires onLoadMore(), which loads the next page.
        labelListView.setMode(Mode.PULL_FROM_END); // load more only by pulling from the end
        // paging callbacks
        labelListView.setOnRefreshListener(this);

        final CustomSearchView label_search = (CustomSearchView) findViewById(R.id.label_search);
        label_search.expand();
        label_search.setSearchListener(new CustomSearchView.SearchListener() {
            @Override
            public void onSearchTextChanged(String newText) {
                labelListView.setMode(Mode.PULL_FROM_END);
                // Blank text leaves search mode: rows are cleared, the chips come back and any
                // pending delayed search is cancelled, so no request fires for the old key.
                if (newText.trim().length() == 0) {
                    searchResults.clear();
                    tagsContainer.setVisibility(View.VISIBLE);
                    labelListView.setVisibility(View.GONE);
                    searchKey = null;
                    if (messageHandler != null) {
                        messageHandler.removeMessages(0);
                    }
                } else if (messageHandler != null) {
                    // Each change cancels the pending search and schedules a new one 500 ms later,
                    // so only a pause in typing sends a request; typing "c", "a", "t" quickly
                    // sends one search, for "cat".
                    messageHandler.removeMessages(0);
                    messageHandler.sendMessageDelayed(messageHandler.obtainMessage(0), 500);

                    searchKey = newText;
                    // A new key starts again at page 1; the rows were just cleared, so until the
                    // first page arrives they hold only a row for the typed text.
                    searching = false;
                    searchResults.clear();// clear for a new search
                    tagsContainer.setVisibility(View.GONE);
                    labelListView.setVisibility(View.VISIBLE);
                    // only display edited searchkey
                    if (searchResults.size() == 0) {
                        searchResults.add(new ContestDetail(-1, searchKey));
                    } else {
                        searchResults.get(0).setName(searchKey);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });

        setTitleText(R.string.add_label);
        showPublishView();

        toastView = (TextView) findViewById(R.id.tag_toast);
        toastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	TextView t = (TextView)v;
            	// Only the load-error text triggers a retry; taps while the loading text is shown
            	// do nothing, so a fetch already running is not repeated.
            	if(t.getText().toString().equals(getString(R.string.loading_tags_error))) {
            		t.setText(getString(R.string.loading_tags));
            		requestShareLabels();
            	}
            }
        });

        final Resources resources = getResources();
        tagParent = (LinewrapLayout) findViewById(R.id.tag_parent);
        tagParent.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.margin_30));
        tagParent.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.margin_36));

        customTagParent = (LinewrapLayout) findViewById(R.id.custom_tag_parent);
        customTagParent.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.margin_30));
        customTagParent.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.margin_36));

        // Labels already on the draft start selected, so their chips are checked when built.
        if (feedInfo != null) {
            List<ContestDetail> list = feedInfo.getLabels();
            if (list != null) {
                selectedLabels.addAll(list);
            }
        }
        // History is loaded before the server groups because message 33 filters out labels already
        // in history.
        loadLabelHistory();

        // The network is used only when no cached group list exists; a cached list still passes
        // through message 33, so expired labels are filtered the same way.
        ArrayList<LabelGroup> cachedList = CommonUtils.readCachedLabels("new");
        if (cachedList != null) {// get from cache
            AppLog.debug(TAG, "label from cache");
            Message msg = messageHandler.obtainMessage(33, cachedList);
            msg.sendToTarget();
        } else {// get from net
            AppLog.debug(TAG, "label from net");
            requestShareLabels();
        }
    }

    /**
     * Both caches are reversed before merging, and "lastused_label" entries go first.
     * historyLabels is not cleared, so entries already in it keep their place and only new ones
     * are appended. Example: empty history, "lastused_label" stored as [A, B] and "history" as [C,
     * A] reverse to [B, A] and [A, C], merging to [B, A, C].
     */
    private void loadLabelHistory() {
        ArrayList<ContestDetail> cacheNewList = CommonUtils.readLabels("lastused_label");
        ArrayList<ContestDetail> cacheHistoryList = CommonUtils.readLabels("history");
        if (cacheNewList != null) {
            Collections.reverse(cacheNewList);
        }
        if (cacheHistoryList != null) {
            Collections.reverse(cacheHistoryList);
        }
        mergeLabels(cacheNewList, historyLabels);
        mergeLabels(cacheHistoryList, historyLabels);

        // The chips are built from a copy taken now; their close listeners then act on
        // historyLabels itself.
        LabelGroup cachedList = new LabelGroup();
        cachedList.labels = new ArrayList<ContestDetail>(historyLabels);
        AppLog.info(TAG, "mLabelHistory size=" + historyLabels.size());
        showHistoryLabels(cachedList);
    }

    /**
     * A later group of the same type replaces an earlier one, and groups of any other type are not
     * shown.
     */
    private void showLabelGroups(ArrayList<LabelGroup> list) {
        LabelGroup hot_tag = null;
        LabelGroup hot_topic = null;
        LabelGroup recommend = null;
        LabelGroup tags = null;
        for (LabelGroup listGroup : list) {
            if ("hot_tag".equals(listGroup.type))
                hot_tag = listGroup;
            else if ("hot_topic".equals(listGroup.type))
                hot_topic = listGroup;
            else if ("activity".equals(listGroup.type))
                recommend = listGroup;
            else if ("user_defined_tag".equals(listGroup.type))
                tags = listGroup;
        }

        // Chips and recommendLabels are filled in the same order (hot topic, hot tag,
        // user-defined, activity), which the search row click relies on to find a label's chip by
        // index.
        tagParent.removeAllViews();
        showInterestLabels(hot_topic);
        showInterestLabels(hot_tag);
        showInterestLabels(tags);
        showInterestLabels(recommend);
        recommendLabels.clear();
        if (hot_topic != null && hot_topic.labels != null) {
            recommendLabels.addAll(hot_topic.labels);
        }
        if (hot_tag != null && hot_tag.labels != null) {
            recommendLabels.addAll(hot_tag.labels);
        }
        if (tags != null && tags.labels != null) {
            recommendLabels.addAll(tags.labels);
        }
        if (recommend != null && recommend.labels != null) {
            recommendLabels.addAll(recommend.labels);
        }
        // With fewer than three server labels the whole recommendation block is hidden, and the
        // search row click then no longer checks chips there.
        if (recommendLabels.size() < 3) {
            recommendContainer.setVisibility(View.GONE);
        }
    }

    /**
     * An expire time of 0 means no expiry; otherwise it is compared with the current epoch
     * milliseconds, so a label expiring exactly now counts as expired.
     */
    private static boolean isNotExpired(ContestDetail neoLabel) {
        long expireTime = neoLabel.getExpireTime();
        return expireTime == 0 || expireTime - System.currentTimeMillis() > 0;
    }

    /**
     * Appends each source label not already matched by id or name, keeping source order; a null
     * source adds nothing.
     */
    private void mergeLabels(List<ContestDetail> sourceLabels, List<ContestDetail> targetLabels) {
        if (sourceLabels != null) {
            for (ContestDetail label : sourceLabels) {
                if (!containsLabel(label, targetLabels)) {
                    targetLabels.add(label);
                }
            }
        }
    }

    /**
     * Rebuilds the history chips from scratch. labelGroup is a copy of historyLabels, so index i
     * names the same label in both; each chip binds the historyLabels element, which its listeners
     * use.
     */
    private void showHistoryLabels(LabelGroup labelGroup) {
        customTagParent.removeAllViews();
        if (labelGroup == null || labelGroup.labels == null || labelGroup.labels.size() == 0) {
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            emptyHint.setVisibility(View.GONE);
            for (int i = 0; i < labelGroup.labels.size(); i++) {
                final ContestDetail neoLabel = labelGroup.labels.get(i);
                final ContestDetail historyLabel = historyLabels.get(i);
                final LabelView view = new LabelView(getContext());
                view.setCloseable(true);
                view.setLabel(historyLabel);
                view.setOnCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is read before removal; since chips and historyLabels share
                        // order, it is also the chip's position in customTagParent.
                        int indexOf = historyLabels.indexOf(historyLabel);
                        historyLabels.remove(historyLabel);
                        customTagParent.removeViewAt(indexOf);

                        // The label is also removed by id from both stored caches and from the
                        // selection, so the next loadLabelHistory does not bring it back.
                        ArrayList<ContestDetail> cacheNewList = CommonUtils.readLabels("lastused_label");
                        ArrayList<ContestDetail> cacheHistoryList = CommonUtils.readLabels("history");

                        int id = historyLabel.getId();
                        if (cacheNewList != null) {
                            cacheNewList = removeLabelById(id, cacheNewList);
                            CommonUtils.saveLabels(cacheNewList, "lastused_label");
                        }
                        if (cacheHistoryList != null) {
                            cacheHistoryList = removeLabelById(id, cacheHistoryList);
                            CommonUtils.saveLabels(cacheHistoryList, "history");
                        }
                        removeLabelById(id, selectedLabels);

                        if (historyLabels.size() == 0) {
                            emptyHint.setVisibility(View.VISIBLE);
                        }
                    }
                });
                view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking removes by id; checking adds unless a label with the same id
                        // or name is already selected.
                        if (!isChecked && containsLabel(view.getLabel(), selectedLabels)) {
                            removeLabelById(view.getLabel().getId(), selectedLabels);
                            AppLog.info("--remove", view.getLabel().toString());
                        } else if (isChecked) {
                            addSelectedLabel(view.getLabel());
                            AppLog.info("--add", view.getLabel().toString());
                        }
                        // The cap is checked after adding: with five selected, checking a new
                        // label makes six, so the chip is unchecked again and the label removed by
                        // id.
                        if (selectedLabels.size() > 5) {
                            ToastUtil.showToast(R.string.label_max_num);
                            buttonView.setChecked(false);
                            removeLabelById(view.getLabel().getId(), selectedLabels);
                        } else {
                            AppLog.info("--<=5", view.getLabel().toString());
                        }
                    }
                });
                // Chips whose label is already selected, by id or name, start checked.
                if (containsLabel(neoLabel, selectedLabels)) {
                    view.setChecked(true);
                }
                customTagParent.addView(view);
            }
        }
    }

    /**
     * Either an equal id or an equal name counts as a match, so a new-label row (id -1) matches
     * any entry with the same name or with id -1. A null list contains nothing.
     */
    static boolean containsLabel(ContestDetail newLabel, List<ContestDetail> listToCheck) {
        if (listToCheck != null) {
            for (ContestDetail label : listToCheck) {
                if (label.getId() == newLabel.getId() || label.getName().equals(newLabel.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends the group's labels as non-closeable chips without clearing tagParent;
     * showLabelGroups clears it once before all groups. Null or empty groups add nothing.
     */
    private void showInterestLabels(LabelGroup interestLabelGroup) {
        if (interestLabelGroup == null || interestLabelGroup.labels == null || interestLabelGroup.labels.size() == 0) {
            return;
        }
        AppLog.info(TAG, "setupInterestLabelViews,list name=" + interestLabelGroup.name + ";list size="
                + interestLabelGroup.labels.size());
        for (int i = 0; i < interestLabelGroup.labels.size(); i++) {
            ContestDetail neoLabel = interestLabelGroup.labels.get(i);
            AppLog.info(TAG, "neoLabel id=" + neoLabel.getId() + ";name=" + neoLabel.getName());
            LabelView view = new LabelView(getContext());
            view.setLabel(neoLabel);
            view.setCloseable(false);
            view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContestDetail neoLabel = (ContestDetail) buttonView.getTag();
                    // Checking is refused at five selected and the chip is unchecked again;
                    // unchecking removes by the list's own equality, unlike the id-based removal
                    // used for history chips.
                    if (isChecked) {
                        if (selectedLabels.size() == 5) {
                            buttonView.setChecked(false);
                            ToastUtil.showToast(R.string.label_max_num);
                        } else {
                            addSelectedLabel(neoLabel);
                        }
                    } else {
                        selectedLabels.remove(neoLabel);
                    }
                }
            });
            if (containsLabel(neoLabel, selectedLabels)) {
                AppLog.info(TAG, "neoLabel set checked,name=" + neoLabel.getName());
                view.setChecked(true);
            }
            tagParent.addView(view);
        }
    }

    /**
     * Removes every entry with the id from listToCheck in place and returns a fresh copy of what
     * remains; callers save the copy for caches and rely on the in-place change for
     * selectedLabels.
     */
    static ArrayList<ContestDetail> removeLabelById(int id, List<ContestDetail> listToCheck) {
        Iterator<ContestDetail> iterator = listToCheck.iterator();
        while (iterator.hasNext()) {
            ContestDetail cacheLabel = iterator.next();
            if (cacheLabel.getId() == id) {
                iterator.remove();
            }
        }
        return new ArrayList<ContestDetail>(listToCheck);
    }

    /**
     * The five-label cap is left to the callers.
     */
    private void addSelectedLabel(ContestDetail label) {
        if (!containsLabel(label, selectedLabels)) {
            selectedLabels.add(label);
        }
    }

    /**
     * Merges one page into searchResults, keeping the typed key in row 0. Example: key "cat", no
     * rows, page [catfood, cat(3), cats]: cat(3) is taken out and put first, giving [cat(3),
     * catfood, cats]; a later page without an exact match is appended as is, since row 0 already
     * holds "cat".
     */
    private void showSearchResults(ArrayList<ContestDetail> showLabels) {
        if (showLabels.size() == 0) {
            // An empty page becomes a single new-label row (id -1) for the key, which the adapter
            // shows unhighlighted and which, when tapped, asks the server to create the label.
            showLabels.add(0, new ContestDetail(-1, searchKey));
        } else {
            Iterator<ContestDetail> iterator = showLabels.iterator();
            ContestDetail matchedLabel = null;
            AppLog.info(TAG, "sortSearchLabelResults size=" + showLabels.size());
            while (iterator.hasNext()) {
                ContestDetail label = iterator.next();
                AppLog.info(TAG, "sortSearchLabelResults,searchStr=" + searchKey + ";name=" + label.getName());
                // Only the first exact, case-sensitive match is moved; the other rows keep server
                // order.
                if (label.getName().equals(searchKey)) {
                    AppLog.info(TAG, "mathced");
                    matchedLabel = label;
                    iterator.remove();
                    break;
                }
            }
            AppLog.info(TAG, "after sortSearchLabelResults size=" + showLabels.size());

            if (matchedLabel != null) {
                // Rows before the new page are kept; an exact match takes the first row's id when
                // that row already holds the key, otherwise it goes in front. With no match a
                // new-label row (id -1) is put in front unless the first row already holds the key.
                if (searchResults.size() > 1 && searchResults.get(0).getName().equals(searchKey)) {
                    searchResults.get(0).setId(matchedLabel.getId());
                } else {
                    searchResults.add(0, matchedLabel);
                }
            } else if (searchResults.isEmpty() || !searchResults.get(0).getName().equals(searchKey)) {
                searchResults.add(0, new ContestDetail(-1, searchKey));
            }
        }
        searchResults.addAll(showLabels);
        adapter.notifyDataSetChanged();
    }

    private void requestShareLabels() {
        // The reply arrives in requestCallback under "getShareLabels" and ends as message 32 or
        // 33.
        CircleService.INSTANCE.fetchShareLabels("getShareLabels", requestCallback);
    }

    private final class SearchLabelAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public SearchLabelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return searchResults != null ? searchResults.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getLabelAt(position);
        }

        private ContestDetail getLabelAt(int position) {
            return searchResults != null ? searchResults.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: the label text view is stored as the row's tag when inflated and
            // read back on reuse.
            TextView labelView;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_label_item, parent, false);
                labelView = (TextView) convertView.findViewById(R.id.label_text);
                convertView.setTag(labelView);
            } else {
                labelView = (TextView) convertView.getTag();
            }

            final String labelName = getLabelAt(position).getName();
            final int labelId = getLabelAt(position).getId();
            labelView.setText(labelName);
            SpannableStringBuilder builder = new SpannableStringBuilder(labelName);
            // The key is found case-insensitively, and for a real label (id not -1) that span is
            // coloured red; key "Ca" in "Cat food" gives start 0, end 2. New-label rows and names
            // without the key stay plain.
            int start = labelName.toLowerCase().indexOf(searchKey.toLowerCase());
            if (start == -1) {
                labelView.setText(labelName);
            } else if (labelId != -1) {
                int end = start + searchKey.length();
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xffff0000);
                builder.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                labelView.setText(builder);
            }
            labelView.setClickable(true);
            // A tap leaves search mode and takes one of three paths: a label among the visible
            // recommendations checks its chip, a new-label row asks the server to create the key,
            // and any other label is selected directly and stored in history.
            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.playClickSound(v);
                    ContestDetail target = new ContestDetail(labelId, labelName);
                    AppLog.info("add tag target", target.toString());
                    tagsContainer.setVisibility(View.VISIBLE);
                    labelListView.setVisibility(View.GONE);
                    if (containsLabel(target, recommendLabels) && recommendContainer.getVisibility() != View.GONE) {
                        AppLog.info("add tag recommend 2.1", target.toString());
                        // recommend views are in the same order as recommendLabels
                        int index = -1;
                        // Uses the same id-or-name rule as containsLabel, so the index found
                        // belongs to the recommended entry that made the check above true, and
                        // tagParent holds its chip at that index.
                        for (int i = 0; i < recommendLabels.size(); i++) {
                            ContestDetail label = recommendLabels.get(i);
                            if (label.getId() == target.getId() || label.getName().equals(target.getName())) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            View labelView = tagParent.getChildAt(index);
                            if (labelView instanceof LabelView) {
                                ((LabelView) labelView).setChecked(true);
                            }
                        }
                    } else if (target.getId() == -1) {
                        AppLog.info("add tag custom 1.1", target.toString());
                        // Blank keys and keys StringUtils rejects are not sent; otherwise
                        // "request_add_label" routes the reply to message 3 or 4.
                        if (TextUtils.isEmpty(searchKey) || TextUtils.isEmpty(searchKey.trim())) {
                            return;
                        }
                        if (StringUtils.isUnsupportedLabel(searchKey)) {
                            ToastUtil.showToast(R.string.unsupport_label);
                            return;
                        }
                        AppLog.info(TAG, "addCustomLabel");
                        CircleService.INSTANCE.addLabel(LoginHelper.getUserId(XApplication.getContext()), searchKey,
                                "request_add_label", requestCallback);

                    } else {
                        AppLog.info("add tag custom 1.2", target.toString());
                        // The label goes to the front of both in-memory history and the stored
                        // "history" cache, each only if absent; loadLabelHistory then finds
                        // nothing new to merge and just rebuilds the chips.
                        if (!containsLabel(target, historyLabels)) {
                            historyLabels.add(0, target);
                        }
                        ArrayList<ContestDetail> cacheHistoryList = CommonUtils.readLabels("history");
                        if (cacheHistoryList == null) {
                            cacheHistoryList = new ArrayList<ContestDetail>();
                        }
                        if (!containsLabel(target, cacheHistoryList)) {
                            cacheHistoryList.add(0, target);
                        }
                        CommonUtils.saveLabels(cacheHistoryList, "history");

                        // The cap is checked before adding here, unlike the history chip listener,
                        // which checks after.
                        if (selectedLabels.size() == 5) {
                            ToastUtil.showToast(R.string.label_max_num);
                        } else {
                            addSelectedLabel(target);
                        }
                        loadLabelHistory();
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    protected void onNextClick() {
        // Stores the selection on the draft re-read by feedId and returns RESULT_OK to the caller.
        FeedDraftStore feedDraftStore = FeedDraftStore.getInstance();
        List<ContestDetail> neoLabelList = selectedLabels;
        FeedSenderInfo feedSenderInfo = feedDraftStore.getDraft(feedId);
        feedSenderInfo.setLabels(neoLabelList);
        setResult(RESULT_OK);
        finish();
    }

    // restart search paging from the first page
    @Override
    public void onRefresh() {
        // Sends no request itself; the next requestSearchLabels call asks for page 1 and message 1
        // then replaces the rows.
        searching = false;
    }

    // load the next page of search results
    @Override
    public void onLoadMore() {
        // Append mode is set before requesting, so message 1 adds the page instead of clearing the
        // rows.
        searching = true;
        requestSearchLabels();
    }

    private void requestSearchLabels() {
        // Outside append mode this is page 1; otherwise the page comes from the current row count,
        // which includes the key row in front, and a page size of 16. A null key sends nothing.
        int pagerIndex = searching ? CommonUtils.calcPageIndex(searchResults.size(), 16)
                : 1;
        if (null != searchKey) {
            AppLog.info(TAG, "pageIndex=" + pagerIndex + ";data size=" + searchResults.size());
            CircleService.INSTANCE.searchLabels(LoginHelper.getUserId(XApplication.getContext()), searchKey,
                    pagerIndex, "request_search_label" + searchKey, requestCallback);
        }
    }

}

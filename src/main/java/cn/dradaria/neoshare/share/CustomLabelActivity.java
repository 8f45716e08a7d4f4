/*
 * Lets the user pick a label, either from a saved history of labels or from server search results,
 * and hands the chosen label ids back to the caller. Typing in the search box schedules a
 * debounced request; ContestService replies through the shared searchCallback, which posts a
 * message to the handler. The handler merges results into `labels` through sortSearchResults, and
 * LabelAdapter draws that list. Tapping a real label records it in selectedIds and the history;
 * tapping the placeholder row (id -1) asks the server to create the keyword as a new label. The
 * back action, a selection and a successful add all end in finishWithResult, which returns
 * selectedIds and nulls the handler so late replies are dropped.
 */
package cn.dradaria.neoshare.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.AddLabelResponse;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.response.SearchLabelResponse;
import cn.dradaria.neoshare.view.CustomLabelView;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LinewrapLayout;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomLabelActivity extends AbstractActivity {
    /**
     * Handler message codes; the unnamed code 0 is the debounce trigger that starts a search.
     */
    private static final int MSG_SEARCH_LABEL_SUCC = 1;
    private static final int MSG_SEARCH_LABEL_ERROR = 2;
    private static final int MSG_ADD_LABEL_SUCC = 3;
    private static final int MSG_ADD_LABEL_ERROR = 4;
    /**
     * The search tag has the keyword appended, so a reply for an earlier keyword fails the tag
     * comparison in searchCallback and is ignored.
     */
    private static final String REQUEST_SEARCH = "request_search_label";
    private static final String REQUEST_ADD_LABEL = "request_add_label";

    private CustomSearchView searchView;
    private PullToRefreshListView labelListView;
    private BaseAdapter adapter;
    private List<NeoLabel> labels;
    private String searchKeyword;
    /**
     * Page 1 for a fresh keyword; for load-more it is derived from the current row count in
     * loadSearchLabels.
     */
    private int pageIndex = 1;
    /**
     * True after a pull-to-load-more and reset by each new keyword; the handler uses it to choose
     * between appending results and replacing them.
     */
    private boolean loadingMore = false;
    private LinearLayout usedLabelParent;
    List<NeoLabel> historyLabels;
    LinewrapLayout usedLabelLayout;
    /**
     * Filled from the launching intent and returned by finishWithResult; onCreate calls size() on
     * it, so the caller must supply the "selected_ids" list.
     */
    ArrayList<String> selectedIds = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_label_layout);
        // Nothing stored under "history" gives null; an empty list is used instead so later add,
        // remove and iteration need no null checks.
        historyLabels = AppUtils.readList("history");
        if (historyLabels == null) {
            historyLabels = new ArrayList<NeoLabel>();
        }
        labels = new ArrayList<NeoLabel>();
        Intent intent = getIntent();
        selectedIds = intent.getStringArrayListExtra("selected_ids");
        AppLog.debug("CustomLabelActivity", "initData,mSelectedIds size=" + selectedIds.size());
        initViews();
    }

    @Override
    protected final void onBackClick() {
        finishWithResult();
    }

    private void initViews() {
        showBackView();
        setTitleText(R.string.edit_label);
        labelListView = (PullToRefreshListView) findViewById(R.id.label_list);
        adapter = new LabelAdapter(XApplication.getContext());
        labelListView.setAdapter(adapter);
        labelListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        labelListView.setOnRefreshListener(loadMoreListener);
        searchView = (CustomSearchView) findViewById(R.id.label_search);
        searchView.init();
        searchView.setOnSearchListener(new CustomSearchView.OnSearchListener() {

            @Override
            public void onSearchTextChanged(String keyword) {
                // A blank keyword shows the history panel and cancels any pending search; any
                // other text restarts the 500 ms timer and shows the result list.
                labelListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                if (keyword.trim().length() == 0) {
                    labels.clear();
                    usedLabelParent.setVisibility(View.VISIBLE);
                    labelListView.setVisibility(View.GONE);
                    searchKeyword = null;
                    if (handler != null) {
                        handler.removeMessages(0);
                    }
                } else {
                    if (handler != null) {
                        handler.removeMessages(0);
                        // Each change removes the pending message and posts a new one, so a
                        // request goes out only 500 ms after the last keystroke; typing "a" then
                        // "ab" quickly sends one search, for "ab".
                        handler.sendMessageDelayed(handler.obtainMessage(0),
                                500);
                        searchKeyword = keyword;
                        loadingMore = false;
                        labels.clear();
                        usedLabelParent.setVisibility(View.GONE);
                        labelListView.setVisibility(View.VISIBLE);
                        // labels was cleared just above, so the list shows one placeholder row
                        // with id -1 holding the raw keyword until results arrive; the adapter
                        // treats id -1 as "create this label".
                        if (labels.size() == 0) {
                            labels.add(new NeoLabel(-1, searchKeyword));
                        } else {
                            labels.get(0).setName(searchKeyword);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        usedLabelParent = (LinearLayout) findViewById(R.id.used_label_parent);
        usedLabelLayout = (LinewrapLayout) findViewById(R.id.used_label);
        usedLabelLayout.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.margin_3));
        usedLabelLayout.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.margin_30));
        // One view is added per history label, in list order, so each view's index in
        // usedLabelLayout matches its label's index in historyLabels.
        for (int i = 0; i < historyLabels.size(); i++) {
            final NeoLabel label = historyLabels.get(i);
            final CustomLabelView labelView = new CustomLabelView(this);
            labelView.setLabelData(label);
            labelView.setDeleteListener(new CustomLabelView.DeleteListener() {

                @Override
                public void onDelete() {
                    AppLog.info("CustomLabelActivity",
                            "label " + labelView.getLabelData().getName());
                    // The index must be read before the label is removed from the list, and
                    // removeViewAt relies on the view order still matching the list order.
                    int index = historyLabels.indexOf(label);
                    historyLabels.remove(label);
                    usedLabelLayout.removeViewAt(index);
                    AppUtils.saveList(historyLabels, "history");
                    // A deleted label's id is also removed from selectedIds, so the caller is not
                    // handed an id the user just discarded.
                    if (selectedIds != null && selectedIds.size() == 0) {
                        return;
                    }
                    Iterator<String> iterator = selectedIds.iterator();
                    while (iterator.hasNext()) {
                        String id = iterator.next();
                        // Ids are kept as strings, so the label's int id is compared in string
                        // form.
                        if (id.equals(String.valueOf(label.getId()))) {
                            AppLog.debug("CustomLabelActivity",
                                    "removeDeletedTagFromSelectedTags,tagid="
                                            + id);
                            iterator.remove();
                        }
                    }
                }
            });
            labelView.setCheckListener(new CustomLabelView.LabelCheckListener() {

                @Override
                public void onCheckChanged(boolean isChecked) {
                    // When the listener reports false, the label's id is added to selectedIds and
                    // the screen closes with the result.
                    if (!isChecked) {
                        selectedIds.add(String.valueOf(labelView
                                .getLabelData().getId()));
                        finishWithResult();
                    }
                }
            });
            usedLabelLayout.addView(labelView);
        }
    }

    /**
     * Returns selectedIds under "selected_ids" with RESULT_OK. Setting handler to null makes
     * searchCallback and the text listener skip their work for any reply or keystroke that comes
     * after finish.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(
                "selected_ids", selectedIds);
        AppLog.debug("CustomLabelActivity",
                "backToPreActivity,mSelectedIds size=" + selectedIds.size());
        setResult(Activity.RESULT_OK, intent);
        handler = null;
        finish();
    }

    private void loadSearchLabels() {
        // A fresh search asks for page 1; load-more derives the next page from the number of rows
        // already shown, with a page size of 16. Nothing is sent while searchKeyword is null,
        // which a blank query causes.
        pageIndex = loadingMore ? AppUtils.getNextPageIndex(
                labels.size(), 16) : 1;
        if (searchKeyword != null) {
            AppLog.debug("CustomLabelActivity", "mPageIndex=" + pageIndex
                    + ";data size=" + labels.size());
            ContestService.INSTANCE.searchLabels(
                    LoginHelper.getToken(XApplication
                            .getContext()), searchKeyword,
                    pageIndex, REQUEST_SEARCH + searchKeyword,
                    searchCallback);
        }
    }

    /**
     * Built while the activity is constructed, so its messages run on that thread and may touch
     * views; searchCallback reaches the UI only through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                loadSearchLabels();
                break;
            case MSG_SEARCH_LABEL_SUCC: {
                AppLog.info("CustomLabelActivity", "MSG_SEARCH_LABEL_SUCC");
                @SuppressWarnings("unchecked")
                ArrayList<NeoLabel> array = (ArrayList<NeoLabel>) msg.obj;
                AppLog.info("CustomLabelActivity", "showLabels size="
                        + array.size());
                // Load-more appends. A page of fewer than 15 results is treated as the last one;
                // for example, 10 results are appended and the list shows "no more data".
                if (loadingMore) {
                    if (array.size() == 0) {
                        labelListView.showNoMoreData();
                    } else if (array.size() < 15) {
                        sortSearchResults(array);
                        labelListView.showNoMoreData();
                    } else {
                        sortSearchResults(array);
                    }
                } else {
                    // A fresh search replaces the list, which also drops the placeholder row;
                    // sortSearchResults then puts the keyword row back at the top.
                    labels.clear();
                    if (array.size() == 0) {
                        labelListView.showNoMoreData();
                    } else if (array.size() < 15) {
                        labelListView.showNoMoreData();
                    }
                    sortSearchResults(array);
                }

                break;
            }
            case MSG_SEARCH_LABEL_ERROR: {
                AppLog.info("CustomLabelActivity", "MSG_SEARCH_LABEL_ERROR");
                String message = (String) msg.obj;
                // obj is null when the message comes from onError and otherwise holds the server's
                // error text; only the null case changes which views are shown.
                if (message == null) {
                    ToastUtil.show(R.string.network_error);
                    if (labels == null) {
                        return;
                    }
                    // With no rows to show, the screen falls back to the history panel instead of
                    // an empty list.
                    if (labels.size() == 0) {
                        usedLabelParent.setVisibility(View.VISIBLE);
                        labelListView.setVisibility(View.GONE);
                    } else {
                        labelListView.showLoadFailed();
                    }
                } else {
                    ToastUtil.show(message);
                }
                break;
            }
            case MSG_ADD_LABEL_SUCC: {
                AppLog.info("CustomLabelActivity", "MSG_ADD_LABEL_SUCC");
                NeoLabel label = (NeoLabel) msg.obj;
                // The newly created label is selected at once and placed at the front of the
                // history unless a label with the same id or name is already there.
                selectedIds.add(String.valueOf(label.getId()));
                boolean isExist = false;
                for (NeoLabel l : historyLabels) {
                    if (l.getId() == label.getId()
                            || l.getName().equals(label.getName())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    historyLabels.add(0,
                            new NeoLabel(label.getId(), label.getName()));
                    AppUtils.saveList(historyLabels, "history");
                }
                finishWithResult();
                break;
            }
            case MSG_ADD_LABEL_ERROR:
                String error = (String) msg.obj;
                // Server code "7002" gets its own hint; every other failure, including the null
                // obj from onError, shows the network error.
                if (error != null && error.equals("7002")) {
                    ToastUtil.show(R.string.add_unjoined_label_hint);
                } else {
                    ToastUtil.show(R.string.network_error);
                }
                break;
            default:
                break;
            }
        }
    };
    /**
     * The same callback serves search and add requests, told apart by tag. onRefreshComplete runs
     * first so the pull-to-refresh indicator stops whatever the outcome.
     */
    RequestCallback searchCallback = new RequestCallback() {
        @Override
        public void onSuccess(String data, String tag) {
            labelListView.onRefreshComplete();
            if (handler != null) {
                Message message = handler.obtainMessage();
                AppLog.info("CustomLabelActivity", "search label data " + data);
                // The tag is compared against the current keyword, so results for text the user
                // has since changed are discarded.
                if (tag.equals(REQUEST_SEARCH + searchKeyword)) {
                    JsonBaseParser response = new SearchLabelResponse();
                    response.onRawResponse(data);
                    // An error code of 1 means success; the parsed result then travels to the
                    // handler in message.obj.
                    if (1 == response.getErrorCode()) {
                        message.what = MSG_SEARCH_LABEL_SUCC;
                        message.obj = response.getParsedResult();
                    } else {
                        message.what = MSG_SEARCH_LABEL_ERROR;
                        message.obj = response.getErrorMessage();
                    }
                    message.sendToTarget();
                } else if (tag.equals(REQUEST_ADD_LABEL)) {
                    JsonBaseParser response = new AddLabelResponse();
                    response.onRawResponse(data);
                    if (1 == response.getErrorCode()) {
                        message.what = MSG_ADD_LABEL_SUCC;
                        message.obj = response.getParsedResult();
                    } else {
                        message.what = MSG_ADD_LABEL_ERROR;
                        // For add failures the message text is what the handler compares against
                        // "7002".
                        message.obj = response.getMessage();
                        AppLog.debug("CustomLabelActivity",
                                "add label failed:" + response.getMessage());
                    }
                    message.sendToTarget();
                }
            }
        }

        @Override
        public void onError(ServiceError error, String tag) {
            labelListView.onRefreshComplete();
            if (handler != null) {
                AppLog.info("jdoe", "onError " + tag);
                if (tag.equals(REQUEST_SEARCH + searchKeyword)) {
                    handler.obtainMessage(MSG_SEARCH_LABEL_ERROR)
                            .sendToTarget();
                } else if (tag.equals(REQUEST_ADD_LABEL)) {
                    handler.obtainMessage(MSG_ADD_LABEL_ERROR)
                            .sendToTarget();
                }
            }
        }

        @Override
        public void onProgress(float progress, String tag) {
        }
    };

    /**
     * The list only pulls from the end, so onLoadMore does the work; onRefresh just clears the
     * load-more flag.
     */
    private PullToRefreshListView.RefreshListener loadMoreListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadingMore = false;
        }

        @Override
        public void onLoadMore() {
            loadingMore = true;
            loadSearchLabels();
        }

    };

    /**
     * Rows come straight from the activity's labels list; getItem returns the position, not the
     * label.
     */
    final class LabelAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context context;

        public LabelAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return labels.size();
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView,
                ViewGroup parent) {
            TextView labelView = null;
            // The row's TextView is stored as the view tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.search_label_item, null);
                labelView = (TextView) convertView
                        .findViewById(R.id.label_text);
                convertView.setTag(labelView);
            } else {
                labelView = (TextView) convertView.getTag();
            }
            final String labelName = labels.get(position).getName();
            final int labelId = labels.get(position).getId();
            labelView.setText(labelName);

            SpannableStringBuilder sb = new SpannableStringBuilder(labelName);
            // The match is case-insensitive, and only real labels get highlighted. For example,
            // keyword "ab" in "Cabin" gives start 1 and end 3, so "ab" is drawn red.
            int start = labelName.toLowerCase().indexOf(
                    searchKeyword.toString().toLowerCase());
            if (start == -1) {
                labelView.setText(labelName);
            } else {
                if (labelId != -1) {
                    int end = start + searchKeyword.length();
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                            Color.RED);
                    sb.setSpan(foregroundColorSpan, start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    labelView.setText(sb);
                }
            }

            labelView.setClickable(true);
            labelView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A real label is selected, added to the front of the history if no entry
                    // shares its id or name, and the screen closes.
                    if (labelId != -1) {
                        AppLog.debug("CustomLabelActivity",
                                "getview,id="
                                        + labels.get(position).getId()
                                        + ";name="
                                        + labels.get(position)
                                                .getName());
                        selectedIds.add(labels.get(position).getId()
                                + "");
                        boolean isExist = false;
                        for (NeoLabel l : historyLabels) {
                            if (l.getId() == labelId
                                    || l.getName()
                                            .equals(labelName)) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            historyLabels.add(0, new NeoLabel(labelId,
                                    labelName));
                            AppUtils.saveList(historyLabels,
                                    "history");
                        }
                        finishWithResult();
                    } else {
                        // The placeholder row creates the keyword as a label, unless the keyword
                        // is blank or CommonUtils.hasIllegalChars rejects it.
                        if (!TextUtils.isEmpty(searchKeyword)
                                && !TextUtils.isEmpty(searchKeyword.trim())) {
                            if(CommonUtils.hasIllegalChars(searchKeyword)){
                                ToastUtil.show(R.string.unsupport_label);
                            }else{
                                addCustomLabel();
                            }
                        }
                    }

                }
            });
            return convertView;
        }

        /**
         * The reply reaches searchCallback under the REQUEST_ADD_LABEL tag and is handled as
         * MSG_ADD_LABEL_SUCC or MSG_ADD_LABEL_ERROR.
         */
        private void addCustomLabel() {
            AppLog.debug("CustomLabelActivity", "addCustomLabel");
            ContestService.INSTANCE.addLabel(LoginHelper.getToken(XApplication
                    .getContext()), searchKeyword, REQUEST_ADD_LABEL,
                    searchCallback);
        }
    }

    /**
     * Moves the first result whose name equals the keyword exactly (case-sensitive) to the top, or
     * adds a placeholder there, then appends the rest. Fresh search for "cat" with results
     * ["cats","cat"] gives ["cat" (real id), "cats"]; with ["cats"] it gives [placeholder "cat",
     * "cats"].
     */
    private void sortSearchResults(ArrayList<NeoLabel> array) {
        NeoLabel l = null;
        if (array.size() != 0) {
            Iterator<NeoLabel> iterator = array.iterator();
            AppLog.debug("CustomLabelActivity",
                    "sortSearchLabelResults size=" + array.size());
            while (iterator.hasNext()) {
                NeoLabel label = iterator.next();
                AppLog.debug("CustomLabelActivity",
                        "sortSearchLabelResults,searchStr=" + searchKeyword
                                + ";name=" + label.getName());
                if (label.getName().equals(searchKeyword)) {
                    AppLog.debug("CustomLabelActivity", "mathced");
                    iterator.remove();
                    l = label;
                    break;
                }
            }
            AppLog.debug("CustomLabelActivity", "after sortSearchLabelResults size="
                    + array.size());
            if (l != null) {
                // If the top row already carries the keyword and other rows follow, that row takes
                // the real id instead of a second row being inserted.
                if (labels.size() > 1
                        && labels.get(0).getName().equals(searchKeyword)) {
                    labels.get(0).setId(l.getId());
                } else {
                    labels.add(0, l);
                }
            } else {
                labels.add(0, new NeoLabel(-1, searchKeyword));
            }
        } else {
            // With no results, a placeholder is added through the array, so the list still offers
            // to create the keyword as a label.
            array.add(0, new NeoLabel(-1, searchKeyword));
        }
        labels.addAll(array);
        adapter.notifyDataSetChanged();
    }
}

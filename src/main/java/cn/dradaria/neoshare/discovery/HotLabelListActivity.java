/*
 * Shows a paged list of hot labels with pull-to-refresh and load-more. requestHotLabels asks the
 * network service for page 1 on a reload, or for a next page computed from the number of labels
 * already loaded on a load-more; the shared loadMode field records which. The callback parses the
 * reply and posts message 1 to the handler. A null result takes the error path; otherwise
 * showHotLabels merges the page into labels, sets the list mode by comparing the page size against
 * 10, and updates the adapter and the loading view. Pulling stays disabled until the first reply
 * is handled.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.HotLabel;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.response.HotLabelParser;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtils;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class HotLabelListActivity extends AbstractActivity {
    /**
     * The page size used to compute the next page number; the checks in the handler and in
     * showHotLabels compare against the literal 10.
     */
    private static final int LOAD_COUNT = 10;
    private static final String HOT_LABEL = "request_hot_label";
    /**
     * Accumulates every loaded page; a reload clears it only when the new page is non-empty.
     */
    private ArrayList<HotLabel> labels = new ArrayList<HotLabel>();
    private PullToRefreshListView listView;
    private HotLabelAdapter adapter;
    private NetworkService networkService;
    private LoadingView loadingView;
    /**
     * Set by each refresh entry point before requestHotLabels and read again when the reply is
     * handled, so it describes the most recent request.
     */
    private LoadMode loadMode = LoadMode.reload;

    private enum LoadMode  {
        reload, loadmore
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_label_list);
        networkService = NetworkService.getInstance();
        initTitleBar();
        setTitleString(getString(R.string.hot_label));
        listView = (PullToRefreshListView) findViewById(R.id.hot_label_list_view);
        loadingView = (LoadingView) findViewById(R.id.hot_label_load);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();
        adapter = new HotLabelAdapter(labels, this);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);
        loadMode = LoadMode.reload;
        requestHotLabels();
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadMode = LoadMode.reload;
            requestHotLabels();
        }

        @Override
        public void onLoadMore() {
            loadMode = LoadMode.loadmore;
            requestHotLabels();
        }
    };

    private void requestHotLabels() {
        String tocken = LoginHelper.getTokenId(getApplicationContext());
        int offset = 1;
        if (loadMode == LoadMode.reload) {
            offset = 1;
        } else {
            // The next page number comes from the count of labels already held and the page size.
            offset = AnalyticsHelper.getNextPage(labels.size(), LOAD_COUNT);
        }
        // the token itself is not written to the log
        DebugLog.log("maravent.tokenid set=" + (tocken != null));
        networkService.requestHotLabels(tocken, offset, HOT_LABEL, requestCallback);
    }

    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onStart(String result) {
        }

        @Override
        public void onSuccess(String data, String tag) {
            if (HOT_LABEL.equals(tag)) {
                // The handler field is declared below but is initialized with the instance, before
                // any network reply can arrive.
                Message msg = handler.obtainMessage();
                DebugLog.info("mara.vent", "-------------->hot label onComplete data:" + data);
                JsonBaseParser response = new HotLabelParser();

                response.onRawResponse(data);
                msg.what = 1;
                // The parsed list goes in msg.obj; the handler treats a null obj as failure, the
                // same as onError.
                msg.obj = response.getParsedResult();
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onProgress(float percent, String tag) {

        }

        @Override
        public void onError(ServiceError errorType, String tag) {
            if (HOT_LABEL.equals(tag)) {
                Message msg = handler.obtainMessage();
                // Error replies post the same code 1 with a null obj, so they follow the handler's
                // failure branch.
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    };
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DebugLog.info("mara.vent","handleMessage");
           
            switch (msg.what) {
                
                case 1:
                    DebugLog.info("mara.vent","msg.obj==null");
                    if (msg.obj == null) {
                        DebugLog.info("mara.vent","msg.obj==null");
                        listView.onRefreshComplete();
                        // A failure with nothing loaded yet shows the full error view; with rows
                        // already showing, only a toast appears.
                        if (labels == null || labels.size() == 0) {
                            loadingView.showError();
                        } else {
                            ToastUtils.showText(
                                    getString(R.string.detail_network_error), 0);
                        }
                        // With fewer than 10 labels loaded, only pull-from-start is offered;
                        // otherwise a failed load-more is reported back to the list.
                        if (labels.size() < 10) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            
                        } else {
                            if (loadMode == LoadMode.loadmore) {
                                listView.onLoadMoreFailed();
                            }
                        }
             
                    } else {
                        DebugLog.info("mara.vent","msg.obj"+(ArrayList<HotLabel>) msg.obj);
                        showHotLabels((ArrayList<HotLabel>) msg.obj);
                    }

                    break;
                default:
                    break;
            }
            
            
            
        }
    };

    private void showHotLabels(ArrayList<HotLabel> hotLabels) {
        DebugLog.info("mara.vent","showHotLabelshotLabels.size="+hotLabels.size());
        if (hotLabels != null) {

            // A reload that returns an empty page keeps the old rows instead of clearing them.
            if (loadMode == LoadMode.reload && hotLabels.size() > 0) {
                labels.clear();
            }
            for (HotLabel label : hotLabels) {
                labels.add(label);
            }
            // A page shorter than 10 means there is nothing further, so load-more is turned off
            // and the list shows its end marker. A full page enables both directions; for example,
            // 10 loaded plus 7 new gives 17 rows with load-more off.
            if (hotLabels.size() < 10) {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                listView.showNoMoreData();
            } else {
                listView.setMode(PullToRefreshBase.Mode.BOTH);
            }

        } else {
            if (labels.size() < 10) {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                if (loadMode == LoadMode.loadmore) {
                    listView.onLoadMoreFailed();
                }
            }
        }
        adapter.setData(labels);
        listView.onRefreshComplete();
        // The empty view appears only when no labels are held at all, including after a reload
        // returns nothing on a first load.
        if (labels.size() == 0) {
            loadingView.showEmpty(R.string.no_hot_label);
        } else {
            loadingView.hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

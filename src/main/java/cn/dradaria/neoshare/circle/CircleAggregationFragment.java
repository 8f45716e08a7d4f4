/*
 * Shows a pull-to-refresh list of circles for one aggregation id, or the general circle list when
 * the id argument is "-1". Each request goes through CircleService with a tag, "request_refresh"
 * or "request_load_more". The callback parses the reply, turns the tag and the parser's error code
 * into one of four message codes, and posts that code to the handler. The handler then updates the
 * shared circles list, the list mode and the loading view. The circles list is the adapter's
 * backing list, so it is changed in place and the adapter is notified. createContentView must run
 * before any request, because it creates the views and the list that the callbacks use.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.CircleListParser;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CircleAggregationFragment extends NeoBaseFragment{
    private PullToRefreshListView listView;
    private CircleAdapter adapter;
    private LoadingView loadingView;
    private List<CircleItem> circles;
    private String aggregationId;
    /**
     * Paging cursor sent on load-more: the id of the last circle on screen. It stays 0 until a
     * load-more runs while the list holds items.
     */
    private long lastCircleId = 0;

    /**
     * Stores the id under the same argument key that onCreate reads back; passing "-1" selects the
     * general circle list instead of an aggregation.
     */
    public static CircleAggregationFragment newInstance(String circleId) {
        CircleAggregationFragment fragment = new CircleAggregationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("circle_aggregation_id", circleId);
        fragment.setArguments(bundle);
        AppLog.debug("circle", "newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id read here decides, in both refresh and onLoadMore, which of the two service calls
        // is made.
        this.aggregationId = getArguments().getString("circle_aggregation_id");
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.circle_aggregation_fragment, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
        // Starts as pull-from-start only; load-more is turned on by the refresh handler (mode
        // BOTH) only after a page of at least 10 items arrives.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        // This one list instance is given to the adapter; every later update changes it in place
        // so the adapter sees the new items.
        circles = new ArrayList<CircleItem>();
        adapter = new CircleAdapter(getContext(), circles);
        listView.setAdapter(adapter);
        // The first request is sent as soon as the view is built; circles is still empty, so
        // refresh shows the full-screen loading view.
        refresh();
        return view;
    }
    
    /**
     * Always asks from cursor 0, that is, the first page. The spinner appears only when nothing is
     * shown yet, so a pull-to-refresh over existing items keeps them visible.
     */
    private void refresh(){
        if (circles.isEmpty()){
            loadingView.showLoading();
        }
        if("-1".equals(aggregationId)){
            CircleService.INSTANCE.requestCircleList(requestCallback, 0L, "request_refresh");
        } else {
            CircleService.INSTANCE.requestAggregationCircles(requestCallback, 0L, aggregationId, "request_refresh");
        }
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener(){

        @Override
        public void onRefresh() {
            refresh();
        }

        @Override
        public void onLoadMore() {
            // Uses the id of the current last item as the cursor; with an empty list, the previous
            // lastCircleId (initially 0) is sent again.
            if (circles != null && circles.size() > 0){
                lastCircleId = circles.get(circles.size() - 1).getCircle().getId();
            }
            if("-1".equals(aggregationId)){
                CircleService.INSTANCE.requestCircleList(requestCallback, lastCircleId, "request_load_more");
            } else {
                CircleService.INSTANCE.requestAggregationCircles(requestCallback, lastCircleId, aggregationId, "request_load_more");
            }
        }
        
    };

    /**
     * Does no view work itself; it only builds a Message, so every UI change happens in
     * handleMessage on the handler's thread.
     */
    ServiceCallback requestCallback = new ServiceCallback(){

        @Override
        public void onSuccess(String data, String requestType) {
            JsonBaseParser parser = new CircleListParser();
            parser.onRawResponse(data);
            Message msg = handler.obtainMessage();
            if ("request_refresh".equals(requestType)){
                // Only an error code of 1 counts as success; any other value becomes a fail
                // message with no parsed data attached.
                if (parser.getErrorCode() == 1){
                    msg.obj = parser.getParsedResult();
                    msg.what = HANDLE_REFRESH_SUCCESS;
                } else {
                    msg.what = HANDLE_REFRESH_FAIL;
                }
            } else if ("request_load_more".equals(requestType)){
                if (parser.getErrorCode() == 1){
                    msg.obj = parser.getParsedResult();
                    msg.what = HANDLE_LOAD_MORE_SUCCESS;
                } else {
                    msg.what = HANDLE_LOAD_MORE_FAIL;
                }
            }
            // If the tag matches neither branch, the message goes out with what still 0, which no
            // case in handleMessage handles.
            msg.sendToTarget();
        }

        @Override
        public void onError(ServiceError error, String requestType) {
            Message msg = handler.obtainMessage();
            // Any tag other than load-more, including unknown ones, is reported as a refresh
            // failure.
            if ("request_load_more".equals(requestType)){
                msg.what = HANDLE_LOAD_MORE_FAIL;
            } else {
                msg.what = HANDLE_REFRESH_FAIL;
            }
            msg.sendToTarget();
        }
        
    };

    private final static int HANDLE_REFRESH_SUCCESS = 1;
    private final static int HANDLE_REFRESH_FAIL = 2;
    private final static int HANDLE_LOAD_MORE_SUCCESS = 3;
    private final static int HANDLE_LOAD_MORE_FAIL = 4;

    @SuppressWarnings("unchecked")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case HANDLE_REFRESH_SUCCESS:
                    loadingView.hideLoading();
                    listView.onRefreshComplete();
                    if (msg.obj != null){
                        List<CircleItem> circlesNew = (ArrayList<CircleItem>) msg.obj;
                        // A null or empty page leaves the current items as they are. The empty
                        // message therefore shows only when nothing was loaded at all.
                        if (!circlesNew.isEmpty()){
                            circles.clear();
                            circles.addAll(circlesNew);
                        }
                    }
                    // Page size 10 decides the mode. For example, 0 items gives the empty message,
                    // 7 items marks no more data and keeps pull-from-start, and 10 or more enables
                    // BOTH for load-more.
                    if (circles.isEmpty()){
                        loadingView.showEmptyMessage(R.string.no_circle);
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else if (circles.size() < 10){
                        listView.setNoMoreData();
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    adapter.notifyDataSetChanged();
                    break;

                case HANDLE_REFRESH_FAIL:
                    listView.onRefreshComplete();
                    // With nothing on screen, the failure replaces the list with the network error
                    // view; otherwise the items stay and only a toast appears.
                    if (circles.isEmpty()){
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        loadingView.showNetworkError();
                    } else {
                        ToastUtil.show(R.string.detail_network_error);
                    }
                    break;
                    
                case HANDLE_LOAD_MORE_SUCCESS:
                    listView.onRefreshComplete();
                    if (msg.obj != null){
                        List<CircleItem> circlesNew = (ArrayList<CircleItem>) msg.obj;
                        if (!circlesNew.isEmpty()){
                            circles.addAll(circlesNew);
                            // A short page, for example 4 items, is treated as the last one; a
                            // null or empty page also stops further loading.
                            if (circlesNew.size() < 10){
                                listView.setNoMoreData();
                            }
                        }else {
                            listView.setNoMoreData();
                        }
                    } else {
                        listView.setNoMoreData();
                    }
                    adapter.notifyDataSetChanged();
                    break;

                case HANDLE_LOAD_MORE_FAIL:
                    // Existing items are kept; only the toast and the list's load-more failure
                    // state change.
                    listView.onRefreshComplete();
                    ToastUtil.show(R.string.detail_network_error);
                    listView.onLoadMoreFailed();
                    break;
            }
        }
        
    };
}

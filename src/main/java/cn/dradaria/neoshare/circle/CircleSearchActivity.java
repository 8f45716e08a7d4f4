/*
 * Shows the circles whose name matches the search_str keyword from the launching intent, in a list
 * that supports both pull-to-refresh and load-more. Each load goes through loadCircles to the
 * circle service. Its callback parses the reply and posts the items to the handler as message 1,
 * or posts message 2 when the reply failed or was empty. The handler then clears or appends to
 * circleItems, which it shares with the adapter, depending on the refreshing flag. On message 2 it
 * falls back to the last cached reply for the same keyword, and lastCircleId carries the paging
 * cursor from each reply to the next load-more.
 */
package cn.dradaria.neoshare.circle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CircleSearchActivity extends AbstractActivity {
    /**
     * Backing list shared with the adapter. It is changed only inside the handler, and the adapter
     * is notified right after each change.
     */
    private List<CircleItem> circleItems;
    /**
     * Paging cursor sent on load-more, where 0 requests the first page. It is updated from the
     * last item of each non-empty successful reply.
     */
    private long lastCircleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        circleItems = new ArrayList<>();
        searchKeyword = getIntent().getStringExtra("search_str");
        // The first page is requested before the views exist. Its items reach the list only
        // through the handler, which runs on the main thread after onCreate returns.
        loadCircles(0L);

        showBackView();
        setTitleText(R.string.search_circle_result);
        setContentView(R.layout.circle_search_fragment);
        adapter = new CircleSearchAdapter(this, circleItems, searchKeyword);
        listView = (PullToRefreshListView) findViewById(R.id.circle_list_view);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);
    }

    private PullToRefreshListView listView;
    private CircleSearchAdapter adapter;
    /**
     * When true, the next successful page is appended to the list; when false, the list is cleared
     * first. Pull-to-refresh sets it to false and load-more sets it to true.
     */
    private boolean refreshing;
    private String searchKeyword;
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public final void onRefresh() {
            refreshing = false;
            loadCircles(0L);
        }

        @Override
        public final void onLoadMore() {
            refreshing = true;
            loadCircles(lastCircleId);
        }
    };

    /**
     * The action name goes along with the token and keyword so that the callback can pick out its
     * own replies.
     */
    private void loadCircles(long id) {
        CircleService.INSTANCE.searchCircles(LoginHelper.getToken(XApplication.getContext()), searchKeyword, id,
                SEARCH_CIRCLES, requestCallback);
    }
    /**
     * Serves both as the action name that the callback matches and as the prefix of the cache key,
     * so the writer and the reader of the cache stay in step.
     */
    private static final String SEARCH_CIRCLES = "get_circle_by_name";
    ServiceCallback requestCallback = new ServiceCallback() {
        @Override
        public final void onSuccess(String jsonResult, String actionName) {
            AppLog.d("circle", "onComplete " + actionName + jsonResult);
            if (actionName.equals(SEARCH_CIRCLES)) {
                CircleItemsParser response = new CircleItemsParser();
                response.onRawResponse(jsonResult);
                // A result code of 1 counts as success. Any other code, or an empty item list,
                // leads to message 2 and the cached fallback.
                if (response.getResultCode() == 1) {
                    AppLog.d("circle", "onComplete  success");
                    ArrayList<CircleItem> items = (ArrayList<CircleItem>) response.getItems();
                    if (items != null && items.size() > 0) {
                        Message message = handler.obtainMessage(1);
                        message.obj = items;
                        handler.sendMessage(message);
                        // Only non-empty successful replies are cached, under the action name and
                        // keyword, so the fallback never restores an empty list.
                        PrefsUtil.putString(XApplication.getContext(), actionName + searchKeyword, jsonResult);
                        // The cursor for the next load-more page is the update time of the last
                        // circle received.
                        lastCircleId = items.get(items.size() - 1).getCircle().getLastUpdateTime();
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }

        @Override
        public final void onError(ServiceError serviceError, String actionName) {
            AppLog.d("circle", "onError " + actionName);
            if (actionName.equals(SEARCH_CIRCLES)) {
                handler.sendEmptyMessage(2);
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    listView.onRefreshComplete();
                    ArrayList<CircleItem> items = (ArrayList<CircleItem>) msg.obj;

                    if (!refreshing) {
                        circleItems.clear();
                    }
                    // Example: a refresh that returns 10 items followed by a load-more that
                    // returns 4 leaves 14 rows, and load-more is then switched off.
                    circleItems.addAll(items);
                    adapter.notifyDataSetChanged();
                    // less than a full page: nothing more to load
                    if (items.size() < 10) {
                        listView.disableLoadMore();
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    break;
                case 2:
                    listView.onRefreshComplete();
                    // The cached reply is restored only after a failed first load or refresh while
                    // the list is still empty. A failed load-more, or a failed refresh over
                    // existing rows, leaves the shown rows as they are.
                    String jsonString = PrefsUtil.getString(XApplication.getContext(),
                            SEARCH_CIRCLES + searchKeyword, "");
                    CircleItemsParser response = new CircleItemsParser();
                    response.onRawResponse(jsonString);
                    if (response.getResultCode() == 1 &&
                            !refreshing && circleItems.size() == 0) {
                        ArrayList<CircleItem> list = (ArrayList<CircleItem>) response.getItems();
                        circleItems.clear();
                        circleItems.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                    // After any failure, load-more stays off until a later success returns a full
                    // page of 10 or more and sets BOTH again.
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    break;
                default:
                    break;
            }

        }
    };

}

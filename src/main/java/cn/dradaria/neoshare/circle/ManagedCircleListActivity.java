/*
 * Shows the circles returned by CircleService's manage-circles request in a pull-to-refresh list,
 * fetched in pages of 15. ResponseCallback parses each reply and passes its items through
 * CircleRepository.queryCircleItems. It then replaces the shared circles list on refresh, or
 * appends to it on load-more. It posts a Message whose what code (1 to 4) and arg1 count UiHandler
 * turns back into an updateListView call. Both helpers hold the activity through a WeakReference
 * and drop the result once it has been collected.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.AccessError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.repository.CircleRepository;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ManageCirclesLayout;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the circles the user manages, fetched in pages of 15; the first page comes from a refresh
 * and later pages are appended by load-more, keyed on the update time of the last circle shown.
 */
public class ManagedCircleListActivity extends AbstractActivity {

    private PullToRefreshListView listView;
    private LoadingView loadingView;
    private CircleListAdapter adapter;

    /**
     * Read by the adapter and written by ResponseCallback's repository callbacks. It is null until
     * the first refresh succeeds, is replaced wholesale on refresh and is appended to on
     * load-more.
     */
    List<CircleItem> circles;
    private CircleRepository circleDataProcessor;
    private Handler uiHandler;
    /**
     * One callback serves both request kinds; the "refresh" or "loadmore" request code passed back
     * is what tells them apart.
     */
    ServiceCallback responseCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.managed_circle_list_layout);

        circleDataProcessor = new CircleRepository(this);
        responseCallback = new ResponseCallback(this);
        // Created on the UI thread, so the Handler is bound to that thread's Looper and
        // updateListView runs there whichever thread the service replies on.
        uiHandler = new UiHandler(this);
        showBackView();
        setTitleText(R.string.manage_circle);

        listView = (PullToRefreshListView) findViewById(R.id.managed_circle_list);
        adapter = new CircleListAdapter();
        listView.setAdapter(adapter);
        // Pulling and load-more stay off until the first refresh result arrives; updateListView
        // then picks the mode from how many circles came back.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        listView.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {

            @Override
            public void onRefresh() {
                refreshCircles();
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        refreshCircles();
    }

    /**
     * Does nothing while the full-screen loader is showing, so a refresh cannot be stacked on the
     * initial load. The loader is shown only when no rows exist; otherwise the current rows stay
     * visible. The -1 anchor is the same value loadMore uses when it has no last circle.
     */
    final void refreshCircles() {
        if (!loadingView.isLoading()) {
            if (circles == null || circles.size() == 0) {
                loadingView.showLoading();
            }
            CircleService.INSTANCE.requestManageCircles("refresh", 15, -1,
                    responseCallback);
        }

    }

    /**
     * Runs on the UI thread via UiHandler; loadCount is the number of circles in the page just
     * received. A full page leaves load-more open: a refresh returning 15 sets BOTH, while one
     * returning 9 sets PULL_FROM_START and shows no-more. A failed refresh with rows already
     * listed keeps the old rows. A failed load-more changes nothing but the indicator.
     */
    private void updateListView(String requestCode, boolean success, int loadCount) {
        AppLog.i("ManagedCircles", "updateListView requestCode= " + requestCode + ",success="
                + success + ";" + "loadCount=" + loadCount);
        // Called first, so the pull or footer indicator stops on every outcome, failures included.
        listView.onRefreshComplete();
        if ("refresh".equals(requestCode)) {
            if (success) {
                adapter.notifyDataSetChanged();
                if (circles == null || circles.size() == 0) {
                    loadingView.showEmpty(R.string.no_managed_circles);
                } else {
                    loadingView.dismiss();
                    if (loadCount < 15) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.showNoMore();
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                }
            } else {
                // With nothing to show, the retry view appears, and pull-from-start is enabled so
                // the user can also pull to try again.
                if (circles == null || circles.size() == 0) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    loadingView.showRetry();
                } else {
                    loadingView.dismiss();
                }
            }
        } else {
            // loadmore request
            if (success) {
                adapter.notifyDataSetChanged();
                if (loadCount < 15) {
                    listView.showNoMore();
                }
            }
        }
    }

    /**
     * The service is given the last listed circle's last update time as the point to continue
     * from. With no rows this falls back to -1, but the request code stays "loadmore", so the
     * results are appended rather than replacing the list.
     */
    private void loadMore() {
        CircleService.INSTANCE.requestManageCircles(
                "loadmore", 15,
                circles == null || circles.size() == 0 ? -1 : circles
                        .get(circles.size() - 1).getCircle().getLastUpdateTime(),
                responseCallback);
    }

    private final class CircleListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return circles == null ? 0 : circles.size();
        }

        @Override
        public Object getItem(int position) {
            return circles == null ? null : circles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ManageCirclesLayout.CircleViewHolder holder;
            // Standard row recycling: the holder is built once per inflated view and stored in its
            // tag, so reused views skip the findViewById work.
            if (convertView == null) {
                convertView = LayoutInflater.from(XApplication.getContext()).inflate(
                        R.layout.manage_circle_item, null);
                holder = new ManageCirclesLayout.CircleViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ManageCirclesLayout.CircleViewHolder) convertView.getTag();
            }
            // The boolean tells the binder whether this row is the final one in circles.
            CircleItemBinder.bind(getContext(), holder, circles.get(position), position == circles.size() - 1, this);
            return convertView;
        }
    }

    /**
     * Maps message codes to updateListView calls: 1 and 2 are refresh success and failure, 3 and 4
     * are load-more success and failure, and arg1 carries the page size.
     */
    private static final class UiHandler extends Handler {

        private WeakReference<ManagedCircleListActivity> activityRef;

        private UiHandler(ManagedCircleListActivity activity) {
            if (activity != null) {
                activityRef = new WeakReference<>(activity);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped instead of
            // touching its views.
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            ManagedCircleListActivity activity = activityRef.get();
            switch (msg.what) {
                case 1:
                    activity.updateListView("refresh", true, msg.arg1);
                    break;
                case 2:
                    activity.updateListView("refresh", false, msg.arg1);
                    break;
                case 3:
                    activity.updateListView("loadmore", true, msg.arg1);
                    break;
                case 4:
                    activity.updateListView("loadmore", false, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    private static final class ResponseCallback implements ServiceCallback {
        private WeakReference<ManagedCircleListActivity> activityRef;

        private ResponseCallback(ManagedCircleListActivity activity) {
            if (activity != null) {
                activityRef = new WeakReference<>(activity);
            }
        }

        @Override
        public void onSuccess(String string, final String requestCode) {
            AppLog.i("ManagedCircles", "onComplete = " + string);
            if (activityRef == null || activityRef.get() == null) {
                return;
            }

            final ManagedCircleListActivity activity = activityRef.get();

            // One message is obtained up front and filled by whichever branch handles the reply.
            // Every path sends it at most once, and some only from inside an asynchronous
            // repository callback.
            final Message msg = activity.uiHandler.obtainMessage();

            DataCallback callback = null;
            if (!TextUtils.isEmpty(string)) {
                CircleItemsParser listResponse = new CircleItemsParser();
                listResponse.onRawResponse(string);
                if (listResponse.getResultCode() == 1) {
                    if ("refresh".equals(requestCode)) {
                        List<CircleItem> circleItems = listResponse.getItems();
                        callback = new DataCallback() {

                            @Override
                            public void onSuccess(Object o) {
                                final List<CircleItem> targets = (List<CircleItem>) o;
                                activity.circles = targets;
                                // arg1 is later compared with the page size of 15. A null result
                                // gives 0 and leaves circles null, so updateListView shows the
                                // empty view.
                                msg.arg1 = targets == null ? 0 : targets.size();
                                msg.what = 1;
                                msg.sendToTarget();
                            }

                            @Override
                            public void onError(AccessError error) {
                                msg.arg1 = 0;
                                msg.what = 2;
                                msg.sendToTarget();
                            }
                        };
                        activity.circleDataProcessor.queryCircleItems(circleItems, callback);
                        // Returns without sending; the message goes out from onSuccess, or from
                        // onError as a refresh failure if processing fails.
                        return;

                    } else if ("loadmore".equals(requestCode)) {
                        // Ensures a list exists to append to, since load-more can run before any
                        // refresh has produced one.
                        if (activity.circles == null) {
                            activity.circles = new ArrayList<>();
                        }
                       
                        // A successful reply with no item list is reported as a load-more success
                        // with a count of 0, so updateListView marks the list as having no more.
                        if (listResponse.getItems() != null) {
                            List<CircleItem> circleItems = listResponse.getItems();
                            callback = new DataCallback() {

                                @Override
                                public void onSuccess(Object o) {
                                    final List<CircleItem> targets = (List<CircleItem>) o;
                                    msg.arg1 = targets == null ? 0 : targets.size();
                                    msg.what = 3;                             
                                    // The rows are appended before the message is sent, so
                                    // updateListView's notifyDataSetChanged sees them.
                                    activity.circles.addAll(targets);
                                    msg.sendToTarget();
                                }

                                @Override
                                public void onError(AccessError error) {
                                    msg.arg1 = 0;
                                    msg.what = 4;
                                    msg.sendToTarget();
                                }
                            };
                            activity.circleDataProcessor.queryCircleItems(circleItems, callback);
                        } else {
                            msg.arg1 = 0;
                            msg.what = 3;
                            msg.sendToTarget();
                        }
                    }
                    return;
                }
            }

            // Reached for an empty body or a result code other than 1. The message reports zero
            // items as a failure of whichever request kind this was.
            msg.arg1 = 0;
            if ("refresh".equals(requestCode)) {
                msg.what = 2;
                msg.sendToTarget();
            } else if ("loadmore".equals(requestCode)) {
                msg.what = 4;
                msg.sendToTarget();
            }
        }

        @Override
        public void onError(ServiceError error, String requestCode) {
            AppLog.i("ManagedCircles", "onError");
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            ManagedCircleListActivity activity = activityRef.get();
            final Message msg = activity.uiHandler.obtainMessage();

            msg.arg1 = 0;
            if ("refresh".equals(requestCode)) {
                msg.what = 2;
                msg.sendToTarget();
            } else if ("loadmore".equals(requestCode)) {
                msg.what = 4;
                msg.sendToTarget();
            }
        }
    }

}

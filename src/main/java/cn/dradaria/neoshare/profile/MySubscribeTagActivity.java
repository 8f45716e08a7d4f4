/*
 * Shows the user's subscribed labels in a pull-to-refresh grid and loads them from the network in
 * pages of 18. onCreate builds the list and adapter around one shared `tags` list, then requests
 * page 1. A pull-down reloads page 1, and a pull-up asks for the page after the ones already held.
 * The network callback parses each response with LabelListParser and posts one of four codes to
 * RefreshHandler: 1 is refresh data, 2 a refresh failure, 3 load-more data and 4 a load-more
 * failure. The handler then updates `tags`, the adapter and the loading view.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.feed.adapter.PagedGridAdapter;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.LabelListParser;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtils;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MySubscribeTagActivity extends AbstractActivity {
    private PullToRefreshListView tagList;
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper
     * whatever thread the network callback uses.
     */
    private RefreshHandler handler;
    private SubscribeTagAdapter adapter;
    /**
     * The adapter keeps this same list instance, so it must be changed in place and never
     * reassigned.
     */
    private List<NeoLabel> tags;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackView();
        setTitleText(R.string.my_subscribe_tag);
        setOprBtnText(R.string.add_subscribe);
        setContentView(R.layout.my_subscribe_tag_activity);
        tagList = (PullToRefreshListView) this.findViewById(R.id.my_subscribe_tag_list);
        // Only pull-down at first; the handler enables load-more (Mode.BOTH) only after a full
        // first page arrives.
        tagList.setMode(Mode.PULL_FROM_START);
        tagList.setOnRefreshListener(refreshListener);

        tags = new ArrayList<NeoLabel>();
        adapter = new SubscribeTagAdapter(this, tags);
        tagList.setAdapter(adapter);

        loadingView = (LoadingView) findViewById(R.id.my_subscribe_tag_loading);
        handler = new RefreshHandler();
        // First load; it goes through the same path as a pull-down refresh.
        refreshTags();
    }

    @Override
    protected final void onOprBtnClick() {
        UmengEventTracker.LabelEvents.addSubscribeLabel();
        Intent intent = new Intent();
        intent.setClass(MySubscribeTagActivity.this, NeoLabelListActivity.class);
        intent.putExtra("neo_label_type", "hot_tag");
        intent.putExtra("HOT_TAG_TYPE", 1);
        startActivity(intent);
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            refreshTags();
        }

        @Override
        public void onLoadMore() {
            // The page number comes from how many items are held, assuming 18 per page: 36 items
            // gives ceil(2.0)+1 = 3, and 20 gives ceil(1.11)+1 = 3.
            int num = tags.size();
            int page = (int) Math.ceil(num / 18.0) + 1;
            requestTags(page, "request_loadmore_subscribe_tag");
        }
    };
    private RequestCallback requestListener = new RequestCallback() {

        @Override
        public void onProgress(float rate, String requestType) {

        }

        @Override
        public void onStart(String message) {
        }

        @Override
        public void onError(ServiceError error, String requestType) {
            // requestType tells the two request kinds apart and must match the strings passed to
            // requestTags.
            if (requestType.equals("request_refresh_subscribe_tag")) {
                handler.sendEmptyMessage(2);
            } else if (requestType.equals("request_loadmore_subscribe_tag")) {
                handler.sendEmptyMessage(4);
            }
        }

        @Override
        public void onSuccess(String response, String requestType) {
            if (requestType.equals("request_refresh_subscribe_tag")) {
                DebugLog.log("dev", "------------->onComplete subscribe data:" + response);
                JsonBaseParser jsonResponse = new LabelListParser("hot_tag");
                jsonResponse.onRawResponse(response);
                // Only error code 1 counts as success; any other code is reported like a network
                // failure.
                if (jsonResponse.getErrorCode() == 1) {
                    ArrayList<NeoLabel> tagList = (ArrayList<NeoLabel>) jsonResponse.getParsedResult();
                    // Hands the parsed list to the handler so the list and views are changed on
                    // the main thread.
                    handler.obtainMessage(1, tagList).sendToTarget();
                } else {
                    handler.sendEmptyMessage(2);
                }
            } else if (requestType.equals("request_loadmore_subscribe_tag")) {
                JsonBaseParser jsonResponse = new LabelListParser("hot_tag");
                jsonResponse.onRawResponse(response);
                if (jsonResponse.getErrorCode() == 1) {
                    ArrayList<NeoLabel> tagList = (ArrayList<NeoLabel>) jsonResponse.getParsedResult();
                    handler.obtainMessage(3, tagList).sendToTarget();
                } else {
                    handler.sendEmptyMessage(4);
                }
            }

        }
    };

    private void refreshTags() {
        // The full-screen spinner appears only when nothing is shown yet, so a refresh keeps the
        // existing items visible.
        if (tags.size() == 0) {
            loadingView.showLoading();
        }
        requestTags(1, "request_refresh_subscribe_tag");
    }

    private void requestTags(int page, String requestType) {
        // Uses the application context rather than this activity.
        NetworkService.getInstance().getSubscribeTags(XApplication.getContext(), page, requestType, requestListener);
    }

    /**
     * Applies request results by message code; every branch first ends the pull indicator with
     * onRefreshComplete.
     */
    private final class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    tagList.onRefreshComplete();
                    if (msg.obj != null) {
                        ArrayList<NeoLabel> tempList = (ArrayList<NeoLabel>) msg.obj;
                        int size = tempList.size();
                        // An empty first page shows the empty state and leaves pull-down as the
                        // only gesture.
                        if (size == 0) {
                            loadingView.showEmpty(R.string.no_subscribe);
                            tagList.setMode(Mode.PULL_FROM_START);
                        } else {
                            // A page shorter than 18 is taken as the last, so load-more is closed;
                            // a full page turns load-more on.
                            if (size < 18) {
                                loadingView.hide();
                                tagList.setLoadMoreFinished();
                            } else {
                                loadingView.hide();
                                tagList.setMode(Mode.BOTH);
                            }
                        }
                        // Replaces the contents in place and scrolls back to the top.
                        tags.clear();
                        tags.addAll(tempList);
                        adapter.notifyDataSetChanged();
                        tagList.setSelection(0);
                    }
                    break;

                case 2:
                    tagList.onRefreshComplete();
                    // The error view appears only when there is nothing to show; otherwise a toast
                    // appears and current items stay.
                    if (tags.size() == 0) {
                        loadingView.showError();
                    } else {
                        ToastUtils.show(R.string.detail_network_error, Toast.LENGTH_SHORT);
                    }
                    break;
                case 3:
                    tagList.onRefreshComplete();
                    if (msg.obj != null) {
                        ArrayList<NeoLabel> tempList = (ArrayList<NeoLabel>) msg.obj;
                        int tempSize = tempList.size();
                        // Appends a non-empty page; a short, empty or null page ends load-more.
                        if (tempSize > 0) {
                            tags.addAll(tempList);
                            adapter.notifyDataSetChanged();
                            if (tempSize < 18) {
                                tagList.setLoadMoreFinished();
                            }
                        } else {
                            tagList.setLoadMoreFinished();
                        }
                    } else {
                        tagList.setLoadMoreFinished();
                    }
                    break;
                case 4:
                    tagList.onRefreshComplete();
                    // With less than one full page held, load-more is turned off; otherwise the
                    // footer shows the failed state.
                    if (tags.size() < 18) {
                        tagList.setMode(Mode.PULL_FROM_START);
                    } else {
                        tagList.showLoadMoreFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Grid adapter over the activity's shared tag list, built with a column count of 3;
     * columnCount is inherited.
     */
    final class SubscribeTagAdapter extends PagedGridAdapter {
        private List<NeoLabel> tags;
        private ImageLoader imageLoader;
        private int itemWidth;
        private Context context;

        public SubscribeTagAdapter(Context context, List<NeoLabel> tags) {
            super(context, 3);
            imageLoader = ImageLoaderHolder.getInstance();
            this.context = context;
            this.tags = tags;
            int leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_12);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            // Column width after the margins around and between columns: on a 1080 px screen with
            // 36 px margins and 3 columns, (1080 - 4*36) / 3 = 312.
            itemWidth = (width - (columnCount + 1) * leftMargin) / columnCount;
        }

        @Override
        protected int getDataSize() {
            return tags.size();
        }

        @Override
        protected View createItemView() {
            View convertView = LayoutInflater.from(context).inflate(R.layout.subscribe_tag_item, null);
            ViewHolder holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.subscribe_tag_cover);
            holder.title = (TextView) convertView.findViewById(R.id.subscribe_tag_name);
            // The cover fills the cell width and its height is set to itemWidth, which makes it
            // square when the cell is itemWidth wide.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    itemWidth);
            holder.cover.setLayoutParams(params);
            holder.title.setMaxWidth(itemWidth);

            convertView.setTag(holder);
            return convertView;
        }

        @Override
        protected void bindItemView(int position, View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The listener is rebuilt on every bind so a reused view opens the label now at this
            // position.
            final NeoLabel label = tags.get(position);
            holder.cover.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    label.showLabelDetailActivity(context);
                }
            });
            // The image loads asynchronously with the shared display options.
            imageLoader.displayImage(label.getCover(), holder.cover, AnalyticsHelper.getDisplayOptions());
            holder.title.setText(label.getName());
        }

        final class ViewHolder {
            public ImageView cover;
            public TextView title;
        }

    }
}

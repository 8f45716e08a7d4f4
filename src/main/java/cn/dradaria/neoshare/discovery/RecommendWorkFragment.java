/*
 * Shows a paged, pull-to-refresh list of recommended works, each row a cover image and a title
 * that opens the work's feed detail screen when tapped. The first call to onCreateView builds the
 * view and requests page 1. Later calls reuse the cached view without requesting again. The
 * fragment hands itself to a request callback and a handler. showRecommendFeeds takes a result
 * with a code, where 1 carries a list of WorkItem and any other code may carry a String error. Its
 * effect depends on refreshMode: results either replace items or are appended to them, and the
 * list's pull mode is set by how full the page was.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.view.CustomToast;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RecommendWorkFragment extends Fragment {

    /**
     * Backing data for RecommendAdapter, created in onCreate. It is cleared on a refresh result
     * and appended to on every non-empty result, and its size decides the page number of a
     * load-more request.
     */
    ArrayList<WorkItem> items;

    PullToRefreshListView listView;

    LoadingView loadingView;

    private BaseAdapter adapter;

    /**
     * Decides whether a result replaces the list (refresh, always page 1) or extends it (loadmore,
     * page computed from items.size()).
     */
    enum RefreshMode {
        refresh,
        loadmore
    }
    
    /**
     * Starts as refresh so the first request asks for page 1 and its result clears items before
     * filling.
     */
    RefreshMode refreshMode = RefreshMode.refresh;
    
    /**
     * Items per page. A result shorter than this is treated as the last page.
     */
    private final int pageSize = 8;

    /**
     * Root view kept across onCreateView calls so the list, its data and scroll state survive the
     * fragment's view being recreated.
     */
    private View mView;

    private RequestManager mRequestManager;

    private PullToRefreshListView.RefreshListener refreshListener = new RecommendRefreshListener(this);

    HttpCallback requestCallback = new RecommendRequestCallback(this);

    Handler mHandler = new RecommendWorkHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<WorkItem>();
        mRequestManager = RequestManager.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view may still be attached to the previous container. It is detached first
        // because a view with a parent cannot be added to a new one. Returning early also skips
        // the network request.
        if (mView != null) {
            if (mView.getParent() != null) {
                ((ViewGroup)mView.getParent()).removeView(mView);
            }
            return mView;
        }
        mView = createView(inflater, container);
        requestRecommendWorks();
        return mView;
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        // Saved for RecommendAdapter.getView, which inflates rows with it, so the adapter must not
        // build rows before createView has run.
        mInflater = inflater;

        View root = inflater.inflate(R.layout.recommend_work_layout, null);

        listView = (PullToRefreshListView)root.findViewById(R.id.reommendwork_refresh_view);
        listView.setOnRefreshListener(refreshListener);
        adapter = new RecommendAdapter();
        listView.setAdapter(adapter);
        loadingView = (LoadingView)root.findViewById(R.id.reommendwork_loadview);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();
        // Pulling stays disabled until the first successful result sets PULL_FROM_START or BOTH.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        return root;
    }

    /**
     * Example: in refresh mode the page is 1 whatever items holds. In loadmore mode it is whatever
     * AppUtils.getPageIndex returns for items.size() and pageSize 8.
     */
    final void requestRecommendWorks() {
        int offset = AppUtils.getPageIndex(items.size(), pageSize);
        int page = 0;
        if (refreshMode == RefreshMode.refresh) {
            page = 1;
        } else {
            page = offset;
        }
        mRequestManager.getRecommendWorks(getActivity(), page, pageSize , "request_recommend_work", requestCallback);
    }

    final void showRecommendFeeds(Object data, int errorCode) {
        Logger.debug("Recommend showRecommendFeeds");
        // Code 1 is the success path whose data is a list. Every other code goes to the default
        // branch, which acts only when the data is a String.
        switch (errorCode) {
            case 1:
                // A null list leaves items and the loading view as they were and shows only a
                // network error toast.
                if (null == (ArrayList<WorkItem>)data) {
                    CustomToast.makeText(XApplication.getContext(), R.string.detail_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    
                    ArrayList<WorkItem> list = (ArrayList<WorkItem>)data;
                    
                    if (refreshMode == RefreshMode.refresh) {
                        // Clears before adding and notifies at once, so the adapter never reports
                        // the old count while items is empty.
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // An empty page shows the empty message on a refresh, but on a load-more it
                    // only marks the list as having no more, keeping the rows already shown.
                    if (list.size() == 0) {
                         if (refreshMode == RefreshMode.refresh) {
                             loadingView.showEmpty(getResources().getString(R.string.no_recommendworks));
                         }
                         if (refreshMode == RefreshMode.loadmore) {
                             listView.showNoMore();
                         }
                    } else {
                        loadingView.dismiss();
                        items.addAll(list);
                        adapter.notifyDataSetChanged();
                        // Example: a page of 5 (< 8) is the last one, so only pull-from-start
                        // refresh stays enabled. A full page of 8 enables BOTH so pulling from the
                        // end asks for the next page.
                        if (list.size() < pageSize) {
                            listView.showNoMore();
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    }
                }
                break;
            default:
                {
                    if (data instanceof String) {
                        String error = (String)data;
                        CustomToast.showText(XApplication.getContext(), error, Toast.LENGTH_SHORT);
                        // The error string "1001" is handled as a token error in addition to the
                        // toast.
                        if ("1001".equals(error)) {
                            AppUtils.handleTokenError(XApplication.getContext());
                        }
                        // The full-screen error shows only when nothing is listed. Otherwise rows
                        // already loaded stay visible.
                        if (items == null || items.size() == 0) {
                            loadingView.showError();
                        } else {
                            loadingView.dismiss();
                        }
                        // With less than a page held, only refresh is allowed. Otherwise, on a
                        // failed load-more, the list's refresh state is completed so it can be
                        // pulled again.
                        if (items.size() < pageSize) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            if (refreshMode == RefreshMode.loadmore) {
                                listView.onRefreshComplete();
                            }
                        }
                    }
                    break;
                }
        }
    }

    /**
     * Reads items directly, so every change to items must be followed by notifyDataSetChanged.
     */
    class RecommendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the WorkItem. Rows get their data from
            // items.get(position).
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Rows are inflated once and then recycled. The holder stored as the tag saves the
            // findViewById lookups on reuse.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = mInflater.inflate(R.layout.recommend_work_item, null);

                holder.coverView = (ImageView)convertView.findViewById(R.id.work_cover);
                holder.titleView = (TextView)convertView.findViewById(R.id.work_title);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder)convertView.getTag();
            }
            // A recycled row still shows its previous cover. Clearing it prevents the old image
            // from showing while the new one loads.
            holder.coverView.setImageBitmap(null);

            final WorkItem workItem = items.get(position);
            bindItem(holder, workItem);

            // A new listener is set on every bind so it captures this position's workItem. A
            // recycled row would otherwise open the feed of the item it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.trackEvent("RecommendPhoto", Analytics.AGEVT[58]);
                    String id = workItem.getFeedId();
                    // FeedDetailActivity receives the feed id under "feed_id" and a true
                    // "recommend" flag.
                    Intent intent = new Intent(getActivity(), FeedDetailActivity.class);
                    intent.putExtra("feed_id", id);
                    intent.putExtra("recommend", true);
                    Analytics.onEvent(5, Analytics.AGKEY[0]);
                    getActivity().startActivity(intent);
                }

            });

            return convertView;
        }

        private void bindItem(ItemHolder item, WorkItem workItem) {
            // ImageLoader loads the cover asynchronously into the row's ImageView with the app's
            // shared display options.
            ImageLoader.getInstance().displayImage(workItem.getCoverUrl(), item.coverView, AppUtils.getImageOptions(getActivity()));
            item.titleView.setText(workItem.getTitle());
        }

        class ItemHolder {
            ImageView coverView;

            TextView titleView;
        }
    }

    /**
     * Null until createView runs. It is declared after the inner class but shared with it.
     */
    private LayoutInflater mInflater;
}

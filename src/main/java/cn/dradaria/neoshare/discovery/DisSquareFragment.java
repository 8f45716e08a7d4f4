/*
 * Shows the discovery square page as a pull-to-refresh list of hot topics, with a header view
 * above the list. The root view is built once and reused on later onCreateView calls. Each
 * creation and each pull calls refreshData, which refreshes the header and then fetches the square
 * topics. A response with error code 1 is saved to the square cache and given to the adapter. On a
 * network error the cached text is parsed instead, so the last good topics can still be shown.
 */
package cn.dradaria.neoshare.discovery;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.parser.CircleTopicListParser;
import cn.dradaria.neoshare.utils.CacheUtils;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.footer.FooterStateManager;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;

import java.util.List;

public class DisSquareFragment extends DiscoveryItemBaseFragment {
    PullRefreshLayout refreshLayout;
    NeoRecyclerView recyclerView;
    DisSquareHotTopicAdapter hotTopicAdapter;
    private DisSquareHeadView headView;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentIndex = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When the fragment's view is created again, the reused rootView may still be attached to
        // its old parent. Android will not add a view that already has a parent, so it is detached
        // first.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            // Runs only on the first creation. attachToRoot is false because the fragment
            // framework attaches the view that is returned.
            rootView = inflater.inflate(R.layout.fragment_dis_circle_square, container, false);
            refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshData();
                }
            });

            hotTopicAdapter = new DisSquareHotTopicAdapter(getContext());
            recyclerView = (NeoRecyclerView) rootView.findViewById(R.id.recyclerview);
            recyclerView.setAdapter(hotTopicAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.hideFooter();

            headView = new DisSquareHeadView(getActivity());
            // The header goes into the recycler view, so it scrolls together with the topics.
            FooterStateManager.setHeaderView(recyclerView, headView);
        }
        // Runs on every onCreateView, including when the cached view is reused, so coming back to
        // the page fetches the topics again.
        refreshData();
        return rootView;
    }


    void refreshData() {
        // Needs onCreateView to have run first, because headView, refreshLayout, recyclerView and
        // hotTopicAdapter are only assigned there. The header refresh and the topic request run
        // independently of each other.
        headView.refresh();
        CircleService.INSTANCE.getSquareTopics(new AsyncLoadTask() {

            @Override
            protected Object doInBackground(String response) {
                CircleTopicListParser baseResponse = new CircleTopicListParser();
                baseResponse.onRawResponse(response);
                // Only error code 1 counts as success. Only then is the raw text saved, so onError
                // has a good copy to fall back on.
                if (baseResponse.getErrorCode() == 1) {
                    CacheUtils.saveSquareCache(response);
                    return baseResponse.getTopics();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object data, String requestId) {
                // data is null when the response code was not 1. In that case the adapter keeps
                // the topics it was showing before.
                List<CircleTopic> topics = (List<CircleTopic>) data;
                // The spinner is stopped whatever the outcome. A successful but empty list still
                // replaces the adapter's topics, because only null is skipped.
                refreshLayout.setRefreshing(false);
                if (topics != null) {
                    hotTopicAdapter.setTopics(topics);
                }
                recyclerView.hideFooter();
            }

            @Override
            protected void onError() {
                ToastUtil.show(R.string.network_error);
                refreshLayout.setRefreshing(false);
                // Fall back to the cached square topics
                String response = CacheUtils.getSquareCache();
                List<CircleTopic> topics = null;
                if (!TextUtils.isEmpty(response)) {
                    CircleTopicListParser baseResponse = new CircleTopicListParser();
                    baseResponse.onRawResponse(response);
                    if (baseResponse.getErrorCode() == 1) {
                        CacheUtils.saveSquareCache(response);
                        topics = baseResponse.getTopics();
                    }
                }
                // Unlike onPostExecute, an empty list read from the cache does not replace the
                // topics already shown.
                if (topics != null && topics.size() > 0) {
                    hotTopicAdapter.setTopics(topics);
                }
            }
        });
    }

    @Override
    protected void onPageRefresh(boolean fromThisPage) {
        super.onPageRefresh(fromThisPage);
        // onPageRefresh can arrive before the views exist. In that case nothing happens.
        if(recyclerView != null && refreshLayout != null){
            recyclerView.scrollToPosition(0);
            refreshLayout.refresh();
        }
    }
}

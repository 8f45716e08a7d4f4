package cn.dradaria.neoshare.circle;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.adpater.CircleTrendsJoinedAllAdapter;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;
import cn.dradaria.neoshare.repository.CircleRepository;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * All the circles that the user takes part in, with their news since the last visit (the circle
 * trends page's "see all"): a tap opens a circle and marks it read.
 */
public class CircleTrendsParticipateInListActivity extends AbstractActivity {

    private final List<CircleItem> circles = new ArrayList<>();
    private CircleTrendsJoinedAllAdapter adapter;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_trends_participate_in_list_activity);
        showBackView();
        setTitleText(R.string.my_joined_circle);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CircleTrendsJoinedAllAdapter(this, circles);
        list.setAdapter(adapter);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        loadingView.showLoading();
        CircleService.INSTANCE.requestParticipateCircles("participate_in_list", -1L, new AsyncLoadTask() {
            @Override
            protected Object doInBackground(String response) {
                CircleItemsParser parser = new CircleItemsParser();
                parser.onRawResponse(response);
                return parser.getResultCode() == 1 ? parser.getItems() : null;
            }

            @Override
            protected void onPostExecute(Object data, String requestId) {
                if (data == null) {
                    onError();
                    return;
                }
                new CircleRepository(CircleTrendsParticipateInListActivity.this).queryCircleItems(
                        (List<CircleItem>) data, new DataCallback<List<CircleItem>>() {
                            @Override
                            public void onSuccess(List<CircleItem> items) {
                                circles.clear();
                                circles.addAll(items);
                                adapter.notifyDataSetChanged();
                                if (circles.isEmpty()) {
                                    loadingView.showEmpty();
                                } else {
                                    loadingView.dismiss();
                                }
                            }

                            @Override
                            public void onError(AccessError error) {
                                loadingView.showRetry();
                            }
                        });
            }

            @Override
            protected void onError() {
                loadingView.showRetry();
            }
        });
    }
}

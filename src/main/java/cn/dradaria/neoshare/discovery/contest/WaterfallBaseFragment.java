/*
 * Abstract base for list fragments that show ContestPost items in a pull-to-refresh list through a
 * FeedAdapter. onCreate reads the from_type argument, builds the adapter over the items list and
 * registers a receiver that removes a post when a PHOTO_CHANGE broadcast reports photo_delete.
 * onDestroy unregisters that receiver. createView inflates the list, makes this fragment its
 * refresh and scroll listener, and then calls the subclass hook setupListeners. A refresh callback
 * is passed on to the subclass's loadData.
 */
package cn.dradaria.neoshare.discovery.contest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.ContestPost;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public abstract class WaterfallBaseFragment extends AutoScrollListBaseFragment {
    protected FeedAdapter<ContestPost> adapter;
    /**
     * Passed to the FeedAdapter constructor in onCreate. The delete receiver removes a post both
     * here and through adapter.removeItem, so the two stay in step.
     */
    List<ContestPost> items = new ArrayList<ContestPost>();
    /**
     * Read from the from_type argument in onCreate, defaulting to 0 when the key is absent, and
     * handed to the adapter.
     */
    protected int mFromType = 0;
    
    @Override
    protected final View createView(LayoutInflater inflater,
            ViewGroup container) {
        AppLog.log("WaterfallBaseFragment", "life-circle setupView");
        View view = inflater.inflate(R.layout.fragment_profile_waterfall_list,
                container, false);
        listView = (PullToRefreshListView) 
                view.findViewById(R.id.pull_to_refresh_list);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        // The adapter is created in onCreate, so this expects onCreate to have run before the view
        // is built.
        listView.setAdapter(adapter);
        // Runs after the list is fully wired, so implementations can already use listView.
        setupListeners();
        return view;
    }
    
    public abstract void setupListeners();
    
    @Override
    public final View getListView() {
        return listView;
    }
    
    private BroadcastReceiver receiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per instance; if onCreate runs again on the same object, the existing
        // receiver is reused.
        if (receiver == null) {
            // Removes a deleted photo from the list when another screen reports it
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AppLog.log("WaterfallBaseFragment", "onReceive action: " + intent.getAction());
                    if (intent.getAction().equals("PHOTO_CHANGE")) {
                        String type = intent.getStringExtra("type");
                        AppLog.log("WaterfallBaseFragment", "onReceive action: " + intent.getAction() 
                                + " type: " + type);
                        if ("photo_delete".equals(type)) {
                            String feedId = intent.getStringExtra("feed_id");
                            if (items != null) {
                                // The post is rebuilt from its id alone, and List.remove matches
                                // by equals, so removal depends on ContestPost equality comparing
                                // ids. feed_id must parse as an int.
                                ContestPost p = new ContestPost(Integer.valueOf(feedId));
                                items.remove(p);
                                adapter.removeItem(p);
                                adapter.notifyDataSetChanged();
                                AppLog.log("WaterfallBaseFragment", "simple posted deleted: " + items.toString());
                            }
                        }
                    }
                }
            };
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");
        // Registered on the hosting activity; onDestroy unregisters through getActivity() again,
        // so both calls must reach the same activity.
        getActivity().registerReceiver(receiver, filter);
        mFromType = getArguments().getInt("from_type", 0);
        adapter = new FeedAdapter<ContestPost>(XApplication.getContext(), items, mFromType);
    }
    
    @Override
    public void onDestroy() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public final void onScrollIdle() { }
    
    @Override
    public final void onRefresh() {
        loadData();
    }

    public abstract void loadData();    
}

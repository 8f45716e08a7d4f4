/*
 * Base class for the discovery pager pages. While an instance has a view, it listens for the
 * page-refresh broadcast and calls onRefresh when the broadcast's index matches pageIndex.
 * Subclasses override onRefresh and set pageIndex after calling super.onCreateView.
 */
package cn.dradaria.neoshare.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.DebugLog;

public class DiscoveryBaseFragment extends Fragment {

    /**
     * The default of -1 never matches, because onReceive drops index -1. A page stays deaf to
     * refreshes until a subclass assigns its pager position here.
     */
    public int pageIndex = -1;

    /**
     * Empty hook. The forced flag comes from the broadcast's "force" extra, which defaults to
     * false.
     */
    protected void onRefresh(boolean forced) {}

    private RefreshReceiver refreshReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        refreshReceiver = new RefreshReceiver();
        intentFilter.addAction("cn.dradaria.neoshare.discovery.pagerefresh");
        // Registered against the activity, so the receiver outlives nothing but this view.
        // onDestroyView unregisters it and clears the field so it is only unregistered once.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    // Refreshes this page when a page-refresh broadcast targets its index.
    private final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            int index = intent.getIntExtra("index", -1);
            boolean forced = intent.getBooleanExtra("force", false);
            // A broadcast without an "index" extra reads as -1 and is ignored. Every other
            // broadcast is still logged on the next line.
            if (index != -1 && index == pageIndex) {
                onRefresh(forced);
            }
            DebugLog.info("devtag", "onReceive " + index);
        }
    }

}

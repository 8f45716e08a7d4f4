/*
 * Base for the pages inside the discovery pager: it turns the page-refresh broadcast into a call
 * to onPageRefresh. The receiver is registered with the hosting activity in onCreateView and
 * unregistered in onDestroyView, so a page reacts only while it has a view. Pause, resume and stop
 * are also reported to ActivityInfo under the subclass's class name.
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

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * DiscoveryMainFragment 子fragment的基类。 设置好 {@link #fragmentIndex}
 * 字段，实现 {@link #onPageRefresh(boolean)} 方法来处理来自 {@link DiscoveryMainFragment} 的刷新。
 * DiscoveryMainFragment 通过广播通知 ViewPager 中哪个 fragment 需要刷新，广播带一个int型的参数，
 * 表示子 fragment 的索引，只有索引匹配的子项才会响应。
 */
@Instrumented
public class DiscoveryItemBaseFragment extends Fragment {

    /**
     * 子 fragment 代表的索引。
     */
    public int fragmentIndex = -1;

    /**
     * Non-null only between onCreateView and onDestroyView. The null check in onDestroyView keeps
     * the receiver from being unregistered twice.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * 当 DiscoveryMainFragment 需要刷新对应的某个fragment时调用。
     *
     * @param force 请求的刷新方式。 <code>true</code> 表示希望强制刷新。
     */
    protected void onPageRefresh(boolean force) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is returned unchanged. A subclass that overrides this must call
        // super, or its receiver is never registered.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        refreshReceiver = new RefreshReceiver();
        intentFilter.addAction("cn.dradaria.neoshare.discovery.pagerefresh");
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    private final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = intent.getIntExtra("index", -1);
            boolean force = intent.getBooleanExtra("force", false);
            // A page that leaves fragmentIndex at -1 never reacts. A broadcast without an "index"
            // extra is also ignored, because the extra then defaults to -1.
            if (index != -1 && index == fragmentIndex) {
                onPageRefresh(force);
            }
        }
    }

    @Override
    public void onPause() {
        // The concrete subclass name is used, so each page is reported separately.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}

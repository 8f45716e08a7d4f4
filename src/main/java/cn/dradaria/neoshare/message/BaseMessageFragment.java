/*
 * Base for message pages. onCreate reads the page index from the arguments and creates a
 * MessagePoller for the subclass's getSourceId. It registers the poller with MessageManager and
 * routes its callbacks to refreshData and onDataChanged. While the view exists, a receiver for
 * "cn.dradaria.neoshare.pagerefresh" calls onPageRefresh when the broadcast index matches this
 * page. onDestroy stops the poller, and pause, resume and stop are reported to the Welvilio agent.
 */
package cn.dradaria.neoshare.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.message.model.MessageRecord;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public abstract class BaseMessageFragment extends Fragment {

	/**
	 * -1 means no index was supplied; PageRefreshReceiver never treats -1 as a match, so such a
	 * page ignores refresh broadcasts.
	 */
	private int index = -1;
	private PageIndexProvider listener;
	private MessagePoller session; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index", -1);
        }
        AppLog.debug("ella.ford", "mIndex: " + index);
        super.onCreate(savedInstanceState);
        // getSourceId is called during onCreate, so subclasses must be able to return it at that
        // point.
        session = new MessagePoller(getSourceId(), 0);
        MessageManager.INSTANCE.register(session);
        session.setCallback(callback);
    }

    private MessageCallback callback = new MessageCallback() {
		
		@Override
		public void onRefresh(long sourceId) {
			AppLog.debug("ella.ford", "BaseMessageFragment ");
			refreshData();
		}
		
		@Override
		public void onDataChanged(long sourceId, MessageRecord data) {
			AppLog.debug("ella.ford", "BaseMessageFragment ");
			BaseMessageFragment.this.onDataChanged(sourceId);
		}
	};
	
	
    public final void setListener(PageIndexProvider listener) {
        this.listener = listener;
    }

    /**
     * No-op by default; subclasses override it to react to a matching page-refresh broadcast, with
     * forceRefresh taken from the "force" extra.
     */
    protected void onPageRefresh(boolean forceRefresh) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bun){
    	// A receiver is registered for each created view and unregistered in onDestroyView.
    	// Nulling the field there keeps the pair balanced.
    	View fragment= super.onCreateView(inflater, container, bun);
        IntentFilter filter = new IntentFilter();
        receiver = new PageRefreshReceiver();
        filter.addAction("cn.dradaria.neoshare.pagerefresh");
        getActivity().registerReceiver(receiver, filter);
    	return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private PageRefreshReceiver receiver;

    private final class PageRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = intent.getIntExtra("index", -1);
            boolean forceRefresh = intent.getBooleanExtra("force", false);
            // The broadcast's "index" extra must equal this fragment's index. For example, index 2
            // only refreshes the page created with args index 2.
            if (index != -1 && index == BaseMessageFragment.this.index) {
                onPageRefresh(forceRefresh);
            }
        }
    }
  
    @Override
    public void onDestroy() {
    	super.onDestroy();
        if (session != null) {
            session.stop();
        }
    }

    protected abstract long getSourceId();
	
	protected abstract void  onDataChanged(long sourceId);
	
	protected abstract void refreshData();
	
	@Override
	public void onPause() {
		// Page lifecycle events are reported to the Welvilio agent under this fragment's class name.
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
    
    
}

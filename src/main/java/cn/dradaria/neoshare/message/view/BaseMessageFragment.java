/*
 * Base for message-list fragments that react to message events and to page-refresh broadcasts.
 * onCreate reads the fragment's index from its arguments and registers a PriorityObserver, built
 * from the subclass's message type and source type, with MessageManager; the observer's callbacks
 * are forwarded to the abstract onUnreadCountChanged and onMessageReceived. While the view exists,
 * a receiver for the page-refresh action calls onPageRefresh when a broadcast names this
 * fragment's index.
 */
package cn.dradaria.neoshare.message.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.listener.CountProvider;
import cn.dradaria.neoshare.message.listener.MessageListener;
import cn.dradaria.neoshare.message.listener.PriorityObserver;

public abstract class BaseMessageFragment extends NeoBaseFragment {
    private PriorityObserver messageHelper;
    private CountProvider callback;
    private RefreshReceiver refreshReceiver;
    /**
     * -1 means no index was supplied in the arguments, and a fragment left at -1 never matches a
     * refresh broadcast.
     */
    private int index = -1;

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int targetIndex = intent.getIntExtra("index", -1);
            boolean deleted = intent.getBooleanExtra("force", false);
            // Only a broadcast whose index extra equals this fragment's index triggers a refresh;
            // the force extra is passed through as onPageRefresh's argument.
            if (targetIndex != -1 && targetIndex == index) {
                onPageRefresh(deleted);
            }
        }
    }

    private final MessageListener messageObserver = new MessageListener() {
        @Override
        public void onFlagChanged(final long flag) {
        	LogUtil2.logErrorTag("kai.lin", "BaseMessageFragment " );
            onUnreadCountChanged(flag);
        }

        @Override
        public void onMessageFlagChanged(long msgId, NeoMessage content) {
        	LogUtil2.logErrorTag("kai.lin", "BaseMessageFragment " );
            onMessageReceived(msgId, content);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b != null) {
            index = b.getInt("index", -1);
        }
        LogUtil2.logErrorTag("kai.lin", "mIndex: "+index);
        super.onCreate(savedInstanceState);
        // The listener is attached after the observer is registered, and onDestroy clears it
        // again.
        messageHelper = new PriorityObserver(getMessageType(), getSourceType());
        MessageManager.INSTANCE.addMessageObserver(messageHelper);
        messageHelper.setListener(messageObserver);
    }

    public void setCallback(CountProvider callback) {
        this.callback = callback;
    }

    protected abstract void onUnreadCountChanged(long flag);

    protected abstract void onMessageReceived(long msgId, NeoMessage content);

    protected abstract long getMessageType();

    protected int getSourceType() {
        return 0;
    }

    protected void onPageRefresh(boolean forceRelease) {
        // subclasses that support page refresh override this
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        refreshReceiver = new RefreshReceiver();
        intentFilter.addAction("cn.dradaria.neoshare.pagerefresh");
        // The receiver is registered here and unregistered in onDestroyView, so it lives only as
        // long as the fragment's view; the null check there prevents a second unregister.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageHelper != null) {
            messageHelper.clearListener();
        }
    }
}

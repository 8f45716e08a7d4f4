package cn.dradaria.neoshare.message.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.listener.MessageListener;
import cn.dradaria.neoshare.message.listener.PriorityObserver;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.repository.ImRepository;

/**
 * Drives the message screen. It relays local broadcasts to the view, shows unread counts and
 * forwards message flag changes from MessageManager.
 */
public class MessagePresenter2 implements MessageContract.MessagePresenterApi {

  private Context context;
  private LocalBroadcastManager broadcastManager;

  private MessageContract.MessageViewApi view;

  private PriorityObserver messageObserver;

  public MessagePresenter2(Context context, MessageContract.MessageViewApi view) {
    this.context = context;

    this.view = view;

    this.view.setPresenter(this);

    broadcastManager = LocalBroadcastManager.getInstance(XApplication.getContext());
  }

  @Override
  public void onReset() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("UPADTE_MESSAGE_FRAGMENT");
    filter.addAction("GOTO_LASTPAGE");
    filter.addAction("cn.dradaria.neoshare.action.systemmessageFragment");
    // All three actions go to the same receiver, which onUpdate unregisters.
    broadcastManager.registerReceiver(receiver, filter);

    MessageManager.INSTANCE.cancelNotify(124);

    ImRepository repository = new ImRepository(context);
    // The total unread count is read asynchronously and shown together with the stored system
    // message count. On error the counts stay as they are.
    repository.getTotalCount(new DataCallback<Long>() {
      @Override public void onSuccess(Long unreadCount) {
        int systemCount = MessageManager.INSTANCE.getMessageCount("key_system_message_count");
        if (view.isAttached()) {
          view.showCount(unreadCount, systemCount);
        }
      }

      @Override public void onError(AccessError error) {

      }
    });

    // A new observer is created on every reset and removed again in onUpdate.
    messageObserver = new PriorityObserver(63L, PriorityObserver.LEVEL_HIGH);
    messageObserver.setListener(observer);
    MessageManager.INSTANCE.addMessageObserver(messageObserver);
  }

  @Override
  public void onUpdate() {
    if (receiver != null) {
      broadcastManager.unregisterReceiver(receiver);
      // Clearing the field makes a second onUpdate skip the unregister call.
      receiver = null;
    }

    if (messageObserver != null) {
      // The listener is cleared before removal so no further flag change is forwarded to the view.
      messageObserver.clearListener();
      MessageManager.INSTANCE.removeMessageObserver(messageObserver);
    }
  }

  BroadcastReceiver receiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (view.isAttached()) {

        if ("cn.dradaria.neoshare.action.systemmessageFragment".equals(action)) {
          view.showLoading();
        } else if ("UPADTE_MESSAGE_FRAGMENT".equals(action)) {
          int mTabIndex = intent.getIntExtra("message_tab_index", 0);
          view.updateTab(mTabIndex);
        } else if ("GOTO_LASTPAGE".equals(action)) {
          view.showNoMessages();
        }
      }
    }
  };

  private final MessageListener observer = new MessageListener() {
    @Override public void onFlagChanged(final long flag) {
      // Flag changes may arrive on another thread. Posting to the main looper keeps every view
      // call on the UI thread.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          if (view.isAttached()) {
            view.updateCount(flag, toTabIndex(flag));
          }
        }
      });
    }

    @Override public void onMessageFlagChanged(final long flag, final NeoMessage message) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          if (view.isAttached()) {
            view.showMessage(flag, toTabIndex(flag), message);
          }
        }
      });
    }
  };

  // Maps a message flag to its tab index, -1 when the flag belongs to no tab.
  private int toTabIndex(long flag) {
    // Example: flag 34 or 4 gives 0, flag 1 gives 1, and flag 64 gives -1.
    int index = -1;
    if (flag == 8L || flag == 32L || flag == 2L || flag == 34L || flag == 16L || flag == 4L) {
      index = 0;
    } else if (flag == 1L) {
      index = 1;
    }
    return index;
  }

}

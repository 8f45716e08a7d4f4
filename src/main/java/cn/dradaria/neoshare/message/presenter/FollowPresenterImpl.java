/*
 * Drives the follow message list the same way the favorites presenter does, loading pages and
 * deleting messages through MessageRepository and routing results to the view while it is
 * attached. Between onReset and onUpdate it also listens for "UPDATE_FOLLOWERS" broadcasts, so a
 * follow change made elsewhere updates matching rows in the view. onReset registers the receiver
 * and clears the fans counter and notification. onUpdate unregisters the receiver and cancels
 * every registered request, so the two calls are meant to alternate.
 */
package cn.dradaria.neoshare.message.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class FollowPresenterImpl implements FollowContract.FollowPresenter {
  private Context context;
  /**
   * Holds only the receiver from the latest onReset, and it stays set after onUpdate unregisters
   * it.
   */
  private BroadcastReceiver receiver;
  private FollowContract.FollowView view;
  private CancelableRegistry subscriptions;

  public FollowPresenterImpl(Context context, FollowContract.FollowView view) {
    this.context = context;

    this.view = view;
    view.setPresenter(this);
    subscriptions = new CancelableRegistry();
  }

  @Override public void loadPage(int startPage) {
    loadFollowers(startPage);
  }

  @Override
  public void deleteMessage(final int position, String msgId) {

    // Error code 1 removes the row at position, other codes reach showErrorCode, and failures are
    // ignored.
    CancelableRequest request = MessageRepository.INSTANCE.deleteMessage(msgId, Constant.RemoveType.FOLLOW,
            new DataCallback<JsonBaseParser>() {
        @Override
        public void onSuccess3(JsonBaseParser data) {
            NeoLog.error("llxie", "deleteItem JsonBaseParser " + data.getErrorCode());
            if(data.getErrorCode() == 1) {
                if (view.isAttached()) {
                    view.removeItem(position);
                }
            }
            else {
                view.showErrorCode(data.getErrorCode());
            }
        }

        @Override
        public void onFailure(Exception e) { }
      });

    subscriptions.register(request);
  }

  @Override public void onReset() {
    registerFollowReceiver();
    clearFollowNotification();
  }

  @Override public void onUpdate() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
    }
    subscriptions.cancelAll();
  }

  private void registerFollowReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("UPDATE_FOLLOWERS");

    // Reads the user id and the followed flag, which defaults to false when the extra is absent,
    // and forwards them only to an attached view.
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("UPDATE_FOLLOWERS".equals(action)) {
          String userId = intent.getStringExtra("userId");
          boolean isSuccess = intent.getBooleanExtra("followed", false);

          if (view.isAttached()) {
            view.updateFollowState(userId, isSuccess);
          }
        }
      }
    };

    // Registered on the context passed to the constructor, so onUpdate unregisters from that same
    // context.
    context.registerReceiver(receiver, filter);
  }

  private void loadFollowers(int startPage) {
    CancelableRequest request = MessageRepository.INSTANCE.getAllFollowMessage2(startPage, new DataCallback<MessageListData<MessageHolder>>() {
          @Override
          public void onSuccess3(MessageListData<MessageHolder> data) {
              if (view.isAttached()) {
                  // Uses the same status rule as favorites: cursor "1" shows the page, and
                  // otherwise the cursor, or null when data is null, becomes the error text.
                  if (data != null && String.valueOf(1).equals(data.getCursor())) {
                      view.showFollows(data);
                  } else {
                      view.showError(data != null?data.getCursor():null);
                  }
              }
          }

          @Override
          public void onFailure(Exception e) {
              if (view.isAttached()) {
                  view.showError(null);
              }
          }
      });
    subscriptions.register(request);
  }

  /**
   * Resets the fans counter key and cancels the notification under the given id.
   */
  private void clearFollowNotification() {
    MessageManager.INSTANCE.clearMessageCount("key_fans_message_count");
    MessageManager.INSTANCE.cancelNotify(128);
  }
}

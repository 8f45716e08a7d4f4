/*
 * Loads the system message list, deletes single messages and shows the result for the current
 * user's points, reaching the view only through the SystemMessageView interface. Requests go to
 * MessageRepository and are kept in a CancelableRegistry that onUpdate cancels. onReset starts
 * MessageManager watching and adds pointsListener to UserPointsManager, and onUpdate removes the
 * listener, so a refreshUserPoints result reaches the view only between those two calls.
 */
package cn.dradaria.neoshare.message.presenter;

import android.content.Context;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.profile.callbacks.UserPointsListener;
import cn.dradaria.neoshare.profile.model.UserPoints;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.UserPointsManager;

import java.util.List;

public class SystemMessagePresenter2 implements MessageContract2.SystemMessagePresenter {
  private Context context;

  private MessageContract2.SystemMessageView view;
  private CancelableRegistry subscriptions;

  public SystemMessagePresenter2(Context context, MessageContract2.SystemMessageView view) {
    this.context = context;

    this.view = view;
    this.view.setPresenter(this);

    subscriptions = new CancelableRegistry();
  }

  @Override public void loadMessages() {
    CancelableRequest request =
        MessageRepository.INSTANCE.getSystemMessages(AccountPrefs.getAppTokenId(context), "",
            new DataCallback<List<SystemMessage>>() {
              // The system counter and notification are cleared on any successful load, even while
              // the view is detached. An attached view then gets the list with code 0.
              @Override public void onSuccess3(List<SystemMessage> data) {
                clearSystemNotification();

                if (view.isAttached()) {
                  view.showMessages(data, 0);
                }
              }

              // A failure reports a null list with code 1, so the view tells the two outcomes
              // apart by the code.
              @Override public void onFailure(Exception e) {
                view.showMessages(null, 1);
              }
            });

    subscriptions.register(request);
  }

  /**
   * The result is not returned here. It comes back through pointsListener, which onReset must have
   * registered.
   */
  @Override public void refreshUserPoints() {
    UserPointsManager.getInstance().requestUserLevel(AccountPrefs.getAppUid(XApplication.getContext()));
  }

  @Override
    public void deleteMessage(final int position, String msgId) {
        // Attachment is checked when the delete is requested, not when it completes. Code 1
        // removes the row at position, and other codes go to showErrorCode.
        if(view.isAttached()) {
            CancelableRequest request = MessageRepository.INSTANCE.deleteMessage(msgId,Constant.RemoveType.SYSTEM,
                    new DataCallback<JsonBaseParser>() {
                        @Override
                        public void onSuccess3(JsonBaseParser data) {
                            NeoLog.error("llxie", "deleteItem JsonBaseParser " + data.getErrorCode());
                            if(data.getErrorCode() == 1) {
                                view.removeItem(position);
                            }
                            else {
                                view.showErrorCode(data.getErrorCode());
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                        }
                    });

            subscriptions.register(request);
        }
    }

  @Override public void onReset() {
    MessageManager.INSTANCE.startWatching();
    UserPointsManager.getInstance().addListener(pointsListener);
  }

  @Override public void onUpdate() {
    UserPointsManager.getInstance().removeListener(pointsListener);
    subscriptions.cancelAll();
  }

  /**
   * Resets the system counter key and cancels the notification under the given id.
   */
  private void clearSystemNotification() {
    MessageManager.INSTANCE.clearMessageCount("key_system_message_count");
    MessageManager.INSTANCE.cancelNotify(121);
  }

  /**
   * Created with the instance, so onReset and onUpdate add and remove the same listener object.
   */
  private UserPointsListener pointsListener = new UserPointsListener() {
    @Override public void onSuccess(UserPoints points) {
      // Null points, or points for a different user id, are ignored. A match passes the metal URL
      // to an attached view.
      if (points != null && AccountPrefs.getAppUid(XApplication.getContext()).equals(points.getUserId())) {
        if (view.isAttached()){
              view.showError(points.getMetalUrl());
        }
      }
    }

    @Override public void onFailure() {

    }
  };
}

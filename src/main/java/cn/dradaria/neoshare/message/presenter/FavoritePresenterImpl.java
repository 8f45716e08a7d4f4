/*
 * Drives the favorites list: page loads and deletions go to MessageRepository, and their callbacks
 * push results back to the view only while it reports itself attached. Each request is registered
 * in one CancelableRegistry so that onUpdate can cancel all pending calls at once. onReset clears
 * the stored favorite count and its notification. The constructor hands itself to the view through
 * setPresenter, so the view is wired before any call.
 */
package cn.dradaria.neoshare.message.presenter;

import android.content.Context;

import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class FavoritePresenterImpl implements FavoriteContract.FavoritePresenter {
  private Context context;

  private FavoriteContract.FavoriteView view;
  private CancelableRegistry subscriptions;

  public FavoritePresenterImpl(Context context, FavoriteContract.FavoriteView view) {
    this.context = context;

    this.view = view;
    view.setPresenter(this);

    subscriptions = new CancelableRegistry();
  }

  @Override public void loadPage(int startPage) {
    loadFavorites(startPage);
  }

  @Override
  public void deleteMessage(final int position, String msgId) {

    // A server error code of 1 counts as success and removes the row at position, while any other
    // code, say 3, goes to showErrorCode(3). Transport failures are dropped silently.
    CancelableRequest request = MessageRepository.INSTANCE.deleteMessage(msgId, Constant.RemoveType.FAVORITE,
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
    clearFavoriteNotification();
  }

  @Override public void onUpdate() {
    subscriptions.cancelAll();
  }

  /**
   * The list's cursor string doubles as a status. "1" shows the page, any other value such as "0"
   * is shown as error text, and a null result or a failure shows a null error.
   */
  private void loadFavorites(int startPage) {
    CancelableRequest request =
        MessageRepository.INSTANCE.getAllFavorMessage2(startPage, new DataCallback<MessageListData<MessageItem>>() {
          @Override public void onSuccess3(MessageListData<MessageItem> data) {
            if (view.isAttached()) {
              if (data != null) {
                  if("1".equals(data.getCursor())) {
                      view.showFavorites(data);
                  }
                  else {
                      view.showError(data.getCursor());
                  }
              }
              else {
                  view.showError(null);
              }
            }
          }

          @Override public void onFailure(Exception e) {
            if (view.isAttached()) {
              view.showError(null);
            }
          }
        });

    // Registered so that onUpdate can cancel it if the view goes away mid-request.
    subscriptions.register(request);
  }

  /**
   * Resets the favorite message counter under its preference key and cancels the notification
   * posted under the id passed here.
   */
  private void clearFavoriteNotification() {
    MessageManager.INSTANCE.clearMessageCount("key_favorite_message_count");
    MessageManager.INSTANCE.cancelNotify(122);
  }
}

/*
 * Defines the two interfaces that link the favorites list screen and its presenter: the presenter
 * loads pages and deletes messages, and the view receives the resulting pages, error text or
 * codes, and row removals.
 */
package cn.dradaria.neoshare.message.presenter;

import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public class FavoriteContract {
  public interface FavoriteView extends Presenter<FavoritePresenter> {
    void showFavorites(MessageListData<MessageItem> favorites);
    void showError(String errMsg);
    void showErrorCode(int errCode);
    void removeItem(int position);
  }

  public interface FavoritePresenter extends PresenterView {
    void loadPage(int startPage);
    void deleteMessage(int position, String msgId);
  }
}

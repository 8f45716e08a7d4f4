/*
 * Defines the interfaces that link the follow message list and its presenter: the presenter loads
 * pages and deletes messages, and the view shows pages, errors and removals and can change one
 * user's followed state in place.
 */
package cn.dradaria.neoshare.message.presenter;

import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public class FollowContract {
  public interface FollowView extends Presenter<FollowPresenter> {
    void showFollows(MessageListData<MessageHolder> follows);
    void updateFollowState(String userId, boolean followed);
    void showError(String errMsg);
    void showErrorCode(int errCode);
    void removeItem(int position);
  }

  public interface FollowPresenter extends PresenterView {
    void loadPage(int startPage);
    void deleteMessage(int position, String msgId);
  }
}

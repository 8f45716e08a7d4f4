/*
 * Declares an empty presenter interface and a view interface for a tabbed message screen that
 * takes tab changes, messages and counts keyed by a long flag, an empty state and a loading state.
 */
package cn.dradaria.neoshare.message.presenter;

import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public class MessageContract {
  public interface MessagePresenterApi extends PresenterView {

  }

  public interface MessageViewApi extends Presenter<MessagePresenterApi> {
    void updateTab(int tabIndex);

    void showMessage(long flag, int tabIndex, NeoMessage message);

    void showNoMessages();

    void showCount(long flag, int count);

    void updateCount(long flag, int count);

    void showLoading();
  }
}

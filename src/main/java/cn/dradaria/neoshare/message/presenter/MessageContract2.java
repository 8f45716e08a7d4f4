/*
 * Defines the interfaces that link the system message screen to its presenter: the presenter loads
 * and deletes messages and refreshes user points, and the view shows lists, errors and removals.
 */
package cn.dradaria.neoshare.message.presenter;

import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class MessageContract2 {

    public interface SystemMessagePresenter extends PresenterView {
        void loadMessages();
        void refreshUserPoints();
        void deleteMessage(int position, String msgId);
    }

    public interface SystemMessageView extends Presenter<SystemMessagePresenter> {
        /**
         * SystemMessagePresenter2 passes code 0 with loaded data and code 1 with a null list on
         * failure.
         */
        void showMessages(List<SystemMessage> messages, int errCode);
        void showError(String errMsg);
        void showErrorCode(int errCode);
        void removeItem(int position);
    }
}
